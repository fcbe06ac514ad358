/*
 * Mirrors the nested conversion progress reply. DataBeanX.code is the only value with a setter;
 * every other value is filled only by Gson's reflection on the private fields.
 */
package com.zalrerex.cloudlivepublish.model.gson;

/**
 * The conversion progress reply: {code, data:{percent, data:{status}}}. data.code is set by the
 * reader from the status.
 */
public class CoverProgressGson {
    /**
     * A missing code reads as 0.
     */
    private int code;
    private DataBeanX data;

    public int getCode() {
        return code;
    }

    public DataBeanX getData() {
        return data;
    }

    public static class DataBeanX {
        private int code;
        /**
         * A double; a missing percent reads as 0.0.
         */
        private double percent;
        private DataBean data;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public double getPercent() {
            return percent;
        }

        public DataBean getData() {
            return data;
        }

        public static class DataBean {
            /**
             * A missing status reads as 0, which matches none of these three constants.
             */
            public static final int STATUS_ERROR = -1;
            public static final int STATUS_CONVERTING = 1;
            public static final int STATUS_SUCCESS = 2;

            private int status;

            public int getStatus() {
                return status;
            }
        }
    }
}
