/*
 * Backend answer that holds a list of call records. Each Record carries all of its fields as
 * strings, which are read through plain getters.
 */
package com.norvera.videocall.bean;

import java.util.List;

/**
 * One page of call records.
 */
public class RecordBean extends BaseBean {
    private List<Record> logList;

    public List<Record> getLogList() {
        return logList;
    }

    /**
     * Callers must parse every field themselves, even the numbers. For example, duration "65"
     * means 65 seconds and callFlag "0" means answered.
     */
    public static class Record {
        private String studentName;
        /** "0" video, otherwise voice. */
        private String videoType;
        /** Epoch milliseconds. */
        private String callTime;
        /** "0" answered, otherwise missed. */
        private String callFlag;
        /** Seconds. */
        private String duration;

        public String getStudentName() {
            return studentName;
        }

        public String getVideoType() {
            return videoType;
        }

        public String getCallTime() {
            return callTime;
        }

        public String getCallFlag() {
            return callFlag;
        }

        public String getDuration() {
            return duration;
        }
    }
}
