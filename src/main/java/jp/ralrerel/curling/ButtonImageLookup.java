/*
 * Turns an asset file name into an Android resource id for the button and label images. It checks
 * a fixed list of .png names and passes any other name on to GameImageLookup for the rest.
 */
package jp.ralrerel.curling;

class ButtonImageLookup
{
  /**
   * Compares the name with each literal in turn using exact, case-sensitive equals and returns the
   * first match. For example, "AndUp-i2x.png" gives R.drawable.andup_i2x, while "Title.gif"
   * matches nothing here and comes back as R.drawable.title from GameImageLookup. A null name
   * throws NullPointerException at the first equals.
   */
  public static int resolveButtonImage(String imageFileName)
  {	  
	return imageFileName.equals("AndBase.png") ? R.drawable.andbase
	  : imageFileName.equals("AndYBase1.png") ? R.drawable.andybase1
	  : imageFileName.equals("AndYBase2.png") ? R.drawable.andybase2
	  : imageFileName.equals("AndLabel2.png") ? R.drawable.andlabel2
	  : imageFileName.equals("AndLabel3.png") ? R.drawable.andlabel3
	  : imageFileName.equals("AndLabel4.png") ? R.drawable.andlabel4
	  : imageFileName.equals("AndEnter.png") ? R.drawable.andenter
	  : imageFileName.equals("AndYLabel2.png") ? R.drawable.andylabel2
	  : imageFileName.equals("AndYEnter.png") ? R.drawable.andyenter
      : imageFileName.equals("AndYMini.png") ? R.drawable.andymini
	  : imageFileName.equals("AndMGames-i2x.png") ? R.drawable.andmgames_i2x
	  : imageFileName.equals("AndPlane-i2x.png") ? R.drawable.andplane_i2x
	  : imageFileName.equals("AndSplash-i2x.png") ? R.drawable.andsplash_i2x
	  : imageFileName.equals("AndUp-i2x.png") ? R.drawable.andup_i2x
	  : imageFileName.equals("AndDown-i2x.png") ? R.drawable.anddown_i2x
	  : imageFileName.equals("AndLeft-i2x.png") ? R.drawable.andleft_i2x
	  : imageFileName.equals("AndRight-i2x.png") ? R.drawable.andright_i2x
	  : imageFileName.equals("AndYUp-i2x.png") ? R.drawable.andyup_i2x
	  : imageFileName.equals("AndYDown-i2x.png") ? R.drawable.andydown_i2x
	  : imageFileName.equals("AndYLeft-i2x.png") ? R.drawable.andyleft_i2x
	  : imageFileName.equals("AndYRight-i2x.png") ? R.drawable.andyright_i2x	
	  : GameImageLookup.resolveGameImage(imageFileName);
  }
}
