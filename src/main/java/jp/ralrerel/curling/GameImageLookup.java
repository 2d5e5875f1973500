/*
 * Turns a game asset file name into an Android resource id. Names ending in .gif map to R.drawable
 * entries and names ending in .mld map to R.raw entries. It is the last stage of the lookup that
 * ButtonImageLookup starts, and it returns -1 when no name matches.
 */
package jp.ralrerel.curling;

class GameImageLookup
{
  /**
   * Callers must treat -1 as "not found" before using the result as a resource id. Matching is
   * exact and case-sensitive, so "title.gif" or "Title.png" yields -1 rather than
   * R.drawable.title.
   */
  public static int resolveGameImage(String imageFileName)
  {
    // Each literal appears only once, so the order of the tests changes speed but never the
    // result. The -i2x names are separate entries and are not derived from their base names:
    // "StoneR-i2x.gif" gives R.drawable.stoner_i2x, but "Br-i2x.gif" has no entry and falls
    // through to -1. Likewise "Main.mld" returns R.raw.main, not a drawable.
    return imageFileName.equals("ArrowH.gif") ? R.drawable.arrowh
      : imageFileName.equals("ArrowU.gif") ? R.drawable.arrowu
      : imageFileName.equals("ArrowU2.gif") ? R.drawable.arrowu2
      : imageFileName.equals("ArrowUD.gif") ? R.drawable.arrowud
      : imageFileName.equals("Br.gif") ? R.drawable.br
      : imageFileName.equals("Ca.gif") ? R.drawable.ca
      : imageFileName.equals("De.gif") ? R.drawable.de
      : imageFileName.equals("Gr.gif") ? R.drawable.gr
      : imageFileName.equals("HelpL.gif") ? R.drawable.helpl
      : imageFileName.equals("Hit2.mld") ? R.raw.hit2ogg
      : imageFileName.equals("Hit3.mld") ? R.raw.hit3ogg
      : imageFileName.equals("Hit.mld") ? R.raw.hitogg
      : imageFileName.equals("Icon48.gif") ? R.drawable.icon48
      : imageFileName.equals("Jp.gif") ? R.drawable.jp
      : imageFileName.equals("Km.gif") ? R.drawable.km
      : imageFileName.equals("Link.gif") ? R.drawable.link
      : imageFileName.equals("Link2.gif") ? R.drawable.link2
      : imageFileName.equals("Main.mld") ? R.raw.main
      : imageFileName.equals("MenuArrow.gif") ? R.drawable.menuarrow
      : imageFileName.equals("Mo.gif") ? R.drawable.mo
      : imageFileName.equals("Nl.gif") ? R.drawable.nl
      : imageFileName.equals("Number.gif") ? R.drawable.number
      : imageFileName.equals("Pl.gif") ? R.drawable.pl
      : imageFileName.equals("Players.gif") ? R.drawable.players
      : imageFileName.equals("Rs.gif") ? R.drawable.rs
      : imageFileName.equals("Se.gif") ? R.drawable.se
      : imageFileName.equals("SepL.gif") ? R.drawable.sepl
      : imageFileName.equals("SerifuR.gif") ? R.drawable.serifur
      : imageFileName.equals("StoneR.gif") ? R.drawable.stoner
      : imageFileName.equals("StoneRS.gif") ? R.drawable.stoners
      : imageFileName.equals("StoneTh.gif") ? R.drawable.stoneth
      : imageFileName.equals("StoneY.gif") ? R.drawable.stoney
      : imageFileName.equals("StoneYS.gif") ? R.drawable.stoneys
      : imageFileName.equals("Sub.gif") ? R.drawable.sub
      : imageFileName.equals("Title.gif") ? R.drawable.title
      : imageFileName.equals("Us.gif") ? R.drawable.us
      : imageFileName.equals("ArrowH-i2x.gif") ? R.drawable.arrowh_i2x
      : imageFileName.equals("ArrowU-i2x.gif") ? R.drawable.arrowu_i2x
      : imageFileName.equals("ArrowU2-i2x.gif") ? R.drawable.arrowu2_i2x
      : imageFileName.equals("ArrowUD-i2x.gif") ? R.drawable.arrowud_i2x
      : imageFileName.equals("MenuArrow-i2x.gif") ? R.drawable.menuarrow_i2x
      : imageFileName.equals("Players-i2x.gif") ? R.drawable.players_i2x
      : imageFileName.equals("SerifuR-i2x.gif") ? R.drawable.serifur_i2x
      : imageFileName.equals("StoneR-i2x.gif") ? R.drawable.stoner_i2x
      : imageFileName.equals("StoneRS-i2x.gif") ? R.drawable.stoners_i2x
      : imageFileName.equals("StoneTh-i2x.gif") ? R.drawable.stoneth_i2x
      : imageFileName.equals("StoneY-i2x.gif") ? R.drawable.stoney_i2x
      : imageFileName.equals("StoneYS-i2x.gif") ? R.drawable.stoneys_i2x
      : -1;
  }
}
