/* Stand-in for the host application's task environment: plain replacement so this module builds and runs. */
package com.im.commons.progress;

/** What a data operation gets: where to report. */
public class DFEnvironmentRO {

    /** Environment whose messages go only to the log. */
    public static final DFEnvironmentRO DEV_NULL = new DFEnvironmentRO(new DFFeedback());

    private final DFFeedback feedback;

    public DFEnvironmentRO(DFFeedback feedback) {
        this.feedback = feedback;
    }

    public DFFeedback getFeedback() {
        return feedback;
    }
}
