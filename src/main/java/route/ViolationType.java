package route;

public enum ViolationType {

    /**
     * A time window overlap had to be accepted
     */
    TIME_WINDOW_OVERLAP;

    public static ViolationType fromString(String value) {
        for(ViolationType type : values())  {
            if(type.toString().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}
