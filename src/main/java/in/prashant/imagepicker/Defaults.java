package in.prashant.imagepicker;

/**
 * The values the picker and the viewer use for each option the caller leaves out. resetValues
 * sets them for the picker (true) or the viewer (false) before an intent is prepared.
 */
public final class Defaults {
    public static String STATUS_BAR_COLOR, BAR_COLOR, BACKGROUND_COLOR, COVER_VIEW_COLOR, CHECKMARK_COLOR;
    public static String TITLE, DONE_BTN_TITLE, MAX_IMAGE_MSG;
    public static Integer GRID_SIZE, IMAGE_HEIGHT, SHOW_DIVIDER, DIVIDER_WIDTH, MAX_IMAGE_SELECTION;
    public static Integer SHAPE, CIRCLE_RADIUS, CIRCLE_PADDING;

    private Defaults() {
    }

    public static synchronized void resetValues(boolean picker) {
        STATUS_BAR_COLOR = "#000000";
        BAR_COLOR = "#212121";
        BACKGROUND_COLOR = picker ? "#ffffff" : "#000000";
        COVER_VIEW_COLOR = "#66000000";
        CHECKMARK_COLOR = "#4caf50";
        TITLE = picker ? "Select Images" : "Images";
        DONE_BTN_TITLE = "Done";
        MAX_IMAGE_MSG = "You cannot select more images.";
        GRID_SIZE = picker ? 3 : 2;
        IMAGE_HEIGHT = 0;
        SHOW_DIVIDER = 1;
        DIVIDER_WIDTH = 4;
        MAX_IMAGE_SELECTION = 0;
        SHAPE = ImagepickerModule.SHAPE_SQUARE;
        CIRCLE_RADIUS = 0;
        CIRCLE_PADDING = 0;
    }
}
