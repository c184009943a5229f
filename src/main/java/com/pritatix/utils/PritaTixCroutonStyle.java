/*
 * Builds one shared Crouton Style whose only setting is the ALERT_COLOR background.
 */
package com.pritatix.utils;

import de.keyboardsurfer.android.widget.crouton.Style;

public class PritaTixCroutonStyle {
  public static final int ALERT_COLOR = 0xffff8236;

  public static final Style ALERT =
      new Style.Builder()
          .setBackgroundColorValue(ALERT_COLOR)
          .build();
}
