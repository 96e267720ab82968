/*
 * Gathers the document model's enums and small mutable geometry types with public fields, plus a
 * lenient integer parser.
 */
package com.ralvavan.dp.reader.model;

/**
 * Geometry holders and shared enums of the document model.
 */
public class Constants {

    public enum AVEDocumentType {
        AVEDocumentTypeMag, AVEDocumentTypePDF
    }

    public enum PageCaptionSummary {
        PageIndex, PageName
    }

    public static class Size {
        public double width;
        public double height;

        public Size(double width, double height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class Point {
        public double x;
        public double y;

        public Point(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    public static class Rect {
        public Point origin;
        public Size size;

        public Rect(double x, double y, double width, double height) {
            origin = new Point(x, y);
            size = new Size(width, height);
        }

        public void set(Rect rect) {
            // Copies values into this rect's existing point and size rather than sharing the
            // argument's objects, so later changes to either rect stay separate.
            origin.x = rect.origin.x;
            origin.y = rect.origin.y;
            size.width = rect.size.width;
            size.height = rect.size.height;
        }
    }

    /**
     * @return the integer value of the string, 0 when it is null or not a number.
     */
    public static int parseInt(String value) {
        // Trims first, so " 12 " gives 12; null, "12a" or a value past the int range throws inside
        // the try and gives 0.
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
