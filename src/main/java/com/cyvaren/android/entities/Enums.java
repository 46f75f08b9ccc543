/*
 * Groups two enums whose integer codes come from explicit constructor arguments, so reordering
 * constants keeps each code but editing a number changes what callers compare.
 */
package com.cyvaren.android.entities;

public class Enums {

    public enum PushType {

        /**
         * Codes run 1 through 8 without gaps, each returned by getPushType for its push kind.
         */
        NEW(1),
        COMMENT(2),
        LIKE(3),
        READY(4),
        FRIEND_REQUEST(5),
        FRIENDSHIP_APPROVED(6),
        LIKED_MY_MESSAGE(7),
        COMMENTED_ON_MY_MESSAGE(8);

        private int type;

        PushType(int type) {
            this.type = type;
        }

        public int getPushType() {
            return type;
        }
    }

    public enum FilterMessages {
        /**
         * Numbering starts at 0 here, and getFilter returns the filter number.
         */
        ALL(0),
        NEW(1),
        READY(2);

        private int filter;

        FilterMessages(int filter) {
            this.filter = filter;
        }

        public int getFilter() {
            return filter;
        }
    }
}
