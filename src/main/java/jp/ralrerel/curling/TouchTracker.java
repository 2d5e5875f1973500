package jp.ralrerel.curling;

import android.view.MotionEvent;

/**
 * Maps up to MAX_POINTERS Android pointer ids into fixed slots so each finger keeps the same slot
 * while other fingers go down or up.
 */
class TouchTracker
{
	private static final int MAX_POINTERS = 4;

	private MotionEvent lastEvent;
	private int[] trackedPointerIds = new int[MAX_POINTERS];
	private int pointerCount;
	private int pointerId;
	private int actionType;
	private int actionIndex;

	public TouchTracker()
	{
		for (int i = 0; i < MAX_POINTERS; i++)
		{
			// -1 marks a free slot; pointer ids from MotionEvent are never negative, so it cannot
			// clash with a real finger.
			trackedPointerIds[i] = -1;
		}
	}

	/**
	 * Searches for the position in the pointer data structures of the last
	 * event taken by the tracked point stored in the given slot.
	 * 
	 * When looking for the pointer index for an entry, you can't always use
	 * the pointer id as index to the position in the event, since the user can
	 * lift any finger at any point so the number of fingers "down" can be less
	 * than MAX_POINTERS. In our data structures we prefer to use compact
	 * arrays rather than sparse ones with a "hole" for a finger in different
	 * points.
	 * 
	 * @param slot
	 *            Slot in 'trackedPointerIds' whose stored pointer id is
	 *            searched among the pointers of the last event.
	 * @return The pointer index in the last event, or 0 if none matches.
	 */
	private int findPointerIndex(int slot)
	{
		int i = 0;

		for (; i < pointerCount; i++)
		{
			if (lastEvent.getPointerId(i) == trackedPointerIds[slot])
			{
				return i;
			}
		}

		// Falling back to 0 means an unmatched slot reads the first pointer's coordinates instead
		// of failing.
		return 0;
	}

	public int getPointerCount()
	{
		return pointerCount;
	}

	/**
	 * Analyze the given touch event and update the pointer tracking accordingly
	 * (i.e., start tracking a new finger on a DOWN action). Secondary pointer
	 * DOWN and UP actions are reported as DOWN and UP.
	 * 
	 * If the event carries more than MAX_POINTERS pointers, nothing is updated
	 * and ACTION_CANCEL is returned.
	 * 
	 * @param event
	 *            Touch event, with possibly many fingers engaged.
	 * @return The actionType on the pointer event, or ACTION_CANCEL if there
	 *         are too many pointers.
	 */
	public int onTouchEvent(MotionEvent event)
	{
		lastEvent = event;

		// Bits 8-15 of the action hold the index of the pointer that changed; e.g. 0x0106 gives
		// index 1 and masked action 6.
		actionIndex = (lastEvent.getAction() & 0xFF00) >> 8;
		actionType  = (lastEvent.getAction() & 0xFF);
		
		// Secondary fingers are folded into plain DOWN/UP so callers handle one finger or many the
		// same way.
		switch (actionType) {
		case MotionEvent.ACTION_POINTER_DOWN:
			actionType = MotionEvent.ACTION_DOWN;
			break;
			
		case MotionEvent.ACTION_POINTER_UP:
			actionType = MotionEvent.ACTION_UP;
			break;
		}

		// Checked after the action is decoded but before any field is stored, so a rejected event
		// leaves counts and slots from the previous event.
		if (lastEvent.getPointerCount() > MAX_POINTERS) // Too many, abort.
		{
			return MotionEvent.ACTION_CANCEL;
		}

		pointerCount = lastEvent.getPointerCount();
		pointerId = lastEvent.getPointerId(actionIndex);

		switch (actionType)
		{
		case MotionEvent.ACTION_DOWN:
			// Store the new finger into a free container, if possible.
			for (int i = 0; i < MAX_POINTERS; i++)
			{
				// If all slots are taken the new finger is silently not tracked.
				if (trackedPointerIds[i] == -1)
				{
					trackedPointerIds[i] = pointerId;
					break;
				}
			}

			break;

		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture ends every finger, so the next one starts with free slots.
			for (int i = 0; i < MAX_POINTERS; i++)
			{
				trackedPointerIds[i] = -1;
			}
			break;
		}

		return actionType;
	}

	/**
	 * Retrieve the positions of each available pointer in the last event. Also
	 * removes the tracking of any finger that was released. Call this only
	 * after onTouchEvent() returned a value different from ACTION_CANCEL.
	 * 
	 * Each tracked finger's position is copied at its slot; a free slot is left
	 * as it was. Obviously the given vectors must have room for MAX_POINTERS
	 * values.
	 * 
	 * @param pointerXpos Array of floats of X axis position for each pointer.
	 * @param pointerYpos Array of floats of Y axis position for each pointer.
	 */
	public void getPointerPositions(float[] pointerXpos, float[] pointerYpos)
	{
		for (int i = 0; i < MAX_POINTERS; i++)
		{
			if (trackedPointerIds[i] != -1)
			{
				pointerXpos[i] = lastEvent.getX(findPointerIndex(i));
				pointerYpos[i] = lastEvent.getY(findPointerIndex(i));
			}
		}

		switch (actionType)
		{
		case MotionEvent.ACTION_UP:
			for (int i = 0; i < MAX_POINTERS; i++)
			{
				if (trackedPointerIds[i] == pointerId)
				{
					trackedPointerIds[i] = -1;
					break;
				}
			}
						
			// When the last finger lifts, every slot is cleared, dropping any stale ids left
			// behind.
			if (pointerCount == 1) {
				for (int i = 0; i < MAX_POINTERS; i++)
				{
					trackedPointerIds[i] = -1;
				}
			}
				
			break;
		}
	}

	/**
	 * Search the id of the last activated finger in the array of tracked ids.
	 * 
	 * This methods is used after updating the pointer status and must be called
	 * only after onTouchEvent() returned a value different from ACTION_CANCEL.
	 * 
	 * @return The index of the pointer, or 0 as the default value.
	 */
	public int findTrackedSlot()
	{
		int slotId = 0;

		for (; slotId < MAX_POINTERS; slotId++)
		{
			if (pointerId == trackedPointerIds[slotId])
			{
				return slotId;
			}
		}

		// 0 is also a valid slot, so a miss cannot be told apart from slot 0.
		return 0;
	}
}
