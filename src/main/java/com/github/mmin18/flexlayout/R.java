package com.github.mmin18.flexlayout;

public final class R {

  private R() { }

  public static final class styleable {

      private styleable() { }

    public static final int[] FlexLayout_Layout = {
        2130968872,  // layout_bottom
        2130968873,  // layout_centerX
        2130968874,  // layout_centerY
        2130968878,  // layout_height
        2130968881,  // layout_left
        2130968882,  // layout_right
        2130968885,  // layout_top
        2130968886,  // layout_width
      };

    public static final int FlexLayout_Layout_layout_bottom = 0;
    public static final int FlexLayout_Layout_layout_centerX = 1;
    public static final int FlexLayout_Layout_layout_centerY = 2;
    public static final int FlexLayout_Layout_layout_height = 3;
    public static final int FlexLayout_Layout_layout_left = 4;
    public static final int FlexLayout_Layout_layout_right = 5;
    public static final int FlexLayout_Layout_layout_top = 6;
    public static final int FlexLayout_Layout_layout_width = 7;
  }

  public static final class attr {
      private attr() { }

    public static final int layout_bottom = 2130968872;
    public static final int layout_centerX = 2130968873;
    public static final int layout_centerY = 2130968874;
    public static final int layout_height = 2130968878;
    public static final int layout_left = 2130968881;
    public static final int layout_right = 2130968882;
    public static final int layout_top = 2130968885;
    public static final int layout_width = 2130968886;
  }
}
