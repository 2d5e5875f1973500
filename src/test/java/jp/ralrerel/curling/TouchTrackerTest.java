/*
 * Feeds hand-built multi-pointer MotionEvents to TouchTracker. It checks that the tracker reports
 * each event as a single-finger action: a pointer going down as DOWN, a pointer going up as UP,
 * and a fifth pointer as CANCEL. It also checks which of the four slots each event touched, and
 * that a pointer id keeps its slot and coordinates while other fingers come and go.
 * getPointerPositions reads the slots into arrays of four after events.
 */
package jp.ralrerel.curling;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchTrackerTest
{
	/** An event of the given action whose pointers have the given ids, pointer i at x = xs[i]. */
	private static MotionEvent event(int action, int[] ids, float[] xs)
	{
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++)
		{
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			// y is tied to x, so y can be checked as well: x 20 gives y 120.
			coords[i].y = 100 + xs[i];
		}
		// All pointers are placed in one event, with pressure and size 1 and the remaining
		// arguments zero.
		return MotionEvent.obtain(0, 0, action, ids.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void eachFingerKeepsItsSlotWhileAnotherGoesDownAndUp()
	{
		TouchTracker tracker = new TouchTracker();
		float[] x = new float[4];
		float[] y = new float[4];

		assertEquals(MotionEvent.ACTION_DOWN, tracker.onTouchEvent(event(MotionEvent.ACTION_DOWN, new int[] {0}, new float[] {10})));
		assertEquals(0, tracker.findTrackedSlot());
		tracker.getPointerPositions(x, y);

		// Bits from bit 8 upward of the action hold the index of the pointer that changed, so this
		// is index 1, the finger with id 1.
		int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << 8);
		assertEquals(MotionEvent.ACTION_DOWN, tracker.onTouchEvent(event(secondDown, new int[] {0, 1}, new float[] {10, 20})));
		assertEquals(1, tracker.findTrackedSlot());
		tracker.getPointerPositions(x, y);
		assertEquals(10, x[0], 0);
		assertEquals(20, x[1], 0);
		assertEquals(120, y[1], 0);

		// With no index bits this is index 0, so the first finger (id 0) lifts and slot 0 is
		// freed.
		int firstUp = MotionEvent.ACTION_POINTER_UP;
		assertEquals(MotionEvent.ACTION_UP, tracker.onTouchEvent(event(firstUp, new int[] {0, 1}, new float[] {11, 21})));
		assertEquals(0, tracker.findTrackedSlot());
		tracker.getPointerPositions(x, y);

		// A new finger takes the freed slot 0; the second finger stays in slot 1.
		int newDown = MotionEvent.ACTION_POINTER_DOWN;
		// The new finger has id 2 and stands at index 0. It takes a slot by its id, not by its
		// index, and id 1 keeps slot 1 even though its index has changed.
		assertEquals(MotionEvent.ACTION_DOWN, tracker.onTouchEvent(event(newDown, new int[] {2, 1}, new float[] {30, 22})));
		assertEquals(0, tracker.findTrackedSlot());
		tracker.getPointerPositions(x, y);
		assertEquals(30, x[0], 0);
		assertEquals(22, x[1], 0);
	}

	@Test
	public void aFingerLeftInSlotOneIsReportedThereAfterTheFirstLifts()
	{
		TouchTracker tracker = new TouchTracker();
		float[] x = new float[4];
		float[] y = new float[4];
		tracker.onTouchEvent(event(MotionEvent.ACTION_DOWN, new int[] {0}, new float[] {10}));
		tracker.getPointerPositions(x, y);
		tracker.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), new int[] {0, 1}, new float[] {10, 20}));
		tracker.getPointerPositions(x, y);
		tracker.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP, new int[] {0, 1}, new float[] {10, 20}));
		tracker.getPointerPositions(x, y);

		// The second finger, now the only one, moves: its slot 1 gets the move, the free slot 0
		// keeps what it had.
		assertEquals(MotionEvent.ACTION_MOVE, tracker.onTouchEvent(event(MotionEvent.ACTION_MOVE, new int[] {1}, new float[] {40})));
		tracker.getPointerPositions(x, y);
		assertEquals(40, x[1], 0);
		// Slot 0 still holds x 10, from the lifted finger's last position.
		assertEquals(10, x[0], 0);
	}

	@Test
	public void moreThanFourPointersCancelAndLeaveTheSlotsAsTheyWere()
	{
		TouchTracker tracker = new TouchTracker();
		tracker.onTouchEvent(event(MotionEvent.ACTION_DOWN, new int[] {0}, new float[] {10}));
		tracker.getPointerPositions(new float[4], new float[4]);
		tracker.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), new int[] {0, 1}, new float[] {10, 20}));

		// Index 4 is a fifth pointer, one more than the four slots the position arrays hold.
		int fifth = MotionEvent.ACTION_POINTER_DOWN | (4 << 8);
		assertEquals(MotionEvent.ACTION_CANCEL,
				tracker.onTouchEvent(event(fifth, new int[] {0, 1, 2, 3, 4}, new float[] {1, 2, 3, 4, 5})));
		// The tracker still counts only the two fingers it held before the fifth pointer arrived.
		assertEquals(2, tracker.getPointerCount());
		// The last slot it reported, slot 1 from the second finger, is unchanged.
		assertEquals(1, tracker.findTrackedSlot());
	}
}
