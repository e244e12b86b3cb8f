package calvizo.core;

public final class R {
    public static final class attr {
        public static int calvizo_compressFormat=0x7f010021;
        public static int calvizo_decreaseRatio=0x7f010001;
        public static int calvizo_disabledOffBackgroundResId=0x7f010008;
        public static int calvizo_disabledOnBackgroundResId=0x7f010009;
        public static int calvizo_disabledSliderResId=0x7f01000a;
        public static int calvizo_draggedSliderResId=0x7f01000b;
        public static int calvizo_drawTextOnTop=0x7f01000c;
        public static int calvizo_extendable=0x7f010020;
        public static int calvizo_indexTextColor=0x7f010006;
        public static int calvizo_indexTextFontSize=0x7f010005;
        public static int calvizo_interval=0x7f010000;
        public static int calvizo_lineColor=0x7f01001d;
        public static int calvizo_maxImageWidth=0x7f010027;
        public static int calvizo_maxScaleRatio=0x7f010003;
        public static int calvizo_minScaleRatio=0x7f010002;
        public static int calvizo_offBackgroundResId=0x7f01000d;
        public static int calvizo_offText=0x7f01000e;
        public static int calvizo_offTextColor=0x7f01000f;
        public static int calvizo_onBackgroundResId=0x7f010010;
        public static int calvizo_onCheckedTextColor=0x7f010013;
        public static int calvizo_onText=0x7f010011;
        public static int calvizo_onTextColor=0x7f010012;
        public static int calvizo_progressResId=0x7f010023;
        public static int calvizo_progressVisibility=0x7f010024;
        public static int calvizo_quality=0x7f010022;
        public static int calvizo_selectedIndexTextColor=0x7f010007;
        public static int calvizo_shadowColor=0x7f010019;
        public static int calvizo_shadowDx=0x7f01001b;
        public static int calvizo_shadowDy=0x7f01001c;
        public static int calvizo_shadowRadius=0x7f01001a;
        public static int calvizo_shadowWidth=0x7f010018;
        public static int calvizo_sliderResId=0x7f010014;
        public static int calvizo_sliderWidth=0x7f010015;
        public static int calvizo_squeezeSpace=0x7f010004;
        public static int calvizo_textSize=0x7f010016;
        public static int calvizo_touchMode=0x7f010017;
        public static int calvizo_usePreferredConfig=0x7f010025;
        public static int calvizo_strokeWidth=0x7f01001e;
        public static int calvizo_strikeLine=0x7f01001f;
        public static int calvizo_hasShadowImage=0x7f010026;
    };
    public static final class id {
        public static int gone=0x7f020007;
        public static int invisible=0x7f020006;
        public static int visible=0x7f020005;
        public static int jpeg=0x7f020003;
        public static int png=0x7f020004;
        public static int toggle=0x7f020002;
        public static int background=0x7f020000;
        public static int slider=0x7f020001;
    };
    public static final class string {
        public static int no_applications=0x7f030000;
        public static int which_application=0x7f030001;
    };
    public static final class styleable {
        public static final int[] EllipsizingTextView={
                0x7f010004
        };
        public static final int EllipsizingTextView_calvizo_squeezeSpace = 0;
        public static final int[] ExtendableImageView={
                0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003
        };
        public static final int ExtendableImageView_calvizo_interval = 0;
        public static final int ExtendableImageView_calvizo_decreaseRatio = 1;
        public static final int ExtendableImageView_calvizo_minScaleRatio = 2;
        public static final int ExtendableImageView_calvizo_maxScaleRatio = 3;
        public static final int[] SearchIndexListView={
                0x7f010005, 0x7f010006, 0x7f010007
        };
        public static final int SearchIndexListView_calvizo_indexTextFontSize = 0;
        public static final int SearchIndexListView_calvizo_indexTextColor = 1;
        public static final int SearchIndexListView_calvizo_selectedIndexTextColor = 2;
        public static final int[] ShadowImageView={
                0x7f010018, 0x7f010019, 0x7f01001a, 0x7f01001b,
                0x7f01001c
        };
        public static final int ShadowImageView_calvizo_shadowWidth = 0;
        public static final int ShadowImageView_calvizo_shadowColor = 1;
        public static final int ShadowImageView_calvizo_shadowRadius = 2;
        public static final int ShadowImageView_calvizo_shadowDx = 3;
        public static final int ShadowImageView_calvizo_shadowDy = 4;
        public static final int[] SlideButton={
                0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b,
                0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f,
                0x7f010010, 0x7f010011, 0x7f010012, 0x7f010013,
                0x7f010014, 0x7f010015, 0x7f010016, 0x7f010017
        };
        public static final int SlideButton_calvizo_disabledOffBackgroundResId = 0;
        public static final int SlideButton_calvizo_disabledOnBackgroundResId = 1;
        public static final int SlideButton_calvizo_disabledSliderResId = 2;
        public static final int SlideButton_calvizo_draggedSliderResId = 3;
        public static final int SlideButton_calvizo_drawTextOnTop = 4;
        public static final int SlideButton_calvizo_offBackgroundResId = 5;
        public static final int SlideButton_calvizo_offText = 6;
        public static final int SlideButton_calvizo_offTextColor = 7;
        public static final int SlideButton_calvizo_onBackgroundResId = 8;
        public static final int SlideButton_calvizo_onText = 9;
        public static final int SlideButton_calvizo_onTextColor = 10;
        public static final int SlideButton_calvizo_onCheckedTextColor = 11;
        public static final int SlideButton_calvizo_sliderResId = 12;
        public static final int SlideButton_calvizo_sliderWidth = 13;
        public static final int SlideButton_calvizo_textSize = 14;
        public static final int SlideButton_calvizo_touchMode = 15;
        public static final int[] StrikableTextView={
                0x7f01001d, 0x7f01001e, 0x7f01001f
        };
        public static final int StrikableTextView_calvizo_lineColor = 0;
        public static final int StrikableTextView_calvizo_strokeWidth = 1;
        public static final int StrikableTextView_calvizo_strikeLine = 2;
        public static final int[] WebImageView={
                0x7f010020, 0x7f010021, 0x7f010022, 0x7f010023,
                0x7f010024, 0x7f010025, 0x7f010026, 0x7f010027
        };
        public static final int WebImageView_calvizo_extendable = 0;
        public static final int WebImageView_calvizo_compressFormat = 1;
        public static final int WebImageView_calvizo_quality = 2;
        public static final int WebImageView_calvizo_progressResId = 3;
        public static final int WebImageView_calvizo_progressVisibility = 4;
        public static final int WebImageView_calvizo_usePreferredConfig = 5;
        public static final int WebImageView_calvizo_hasShadowImage = 6;
        public static final int WebImageView_calvizo_maxImageWidth = 7;
    };
}
