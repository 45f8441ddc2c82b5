package route;

/**
 * All job status alternatives
 */
public enum JobStatus {
    /**
     * A job which is waiting for vehicles
     */
    CREATED,

    /**
     * A job with at least 1 possible vehicle assigned
     */
    READY,

    /**
     * A job that cannot be scheduled with the current set of vehicles
     */
    INFEASIBLE,

    /**
     * A job which is assigned to a vehicle but not started yet
     */
    QUEUED,

    /**
     * A job which is currently started
     */
    IN_PROGRESS,

    /**
     * A job which has been completed
     */
    COMPLETE,

    /**
     * A job which threw an error
     */
    ERROR,

    /**
     * The job has been cancelled
     */
    CANCELED;

    public static JobStatus fromString(String value) {
        for(JobStatus type : values())  {
            if(type.toString().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}
