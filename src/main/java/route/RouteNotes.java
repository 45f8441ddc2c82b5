/*
 * Collects free-text notes about a route. Messages come back as a list, while warnings and errors
 * each come back joined into one string. A summary and a description can be set directly.
 */
package route;

import java.util.ArrayList;
import java.util.List;

/**
 * Notes are string lists for appending information about a route
 */
public class RouteNotes {
    private final List<String> messages = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private String summary, description;

    private String joinLines(List<String> lines) {
        final StringBuilder builder = new StringBuilder();
        for(int lineIx = 0; lineIx < lines.size(); lineIx++) {
            if(lineIx > 0) {
                builder.append('\u2028');
            }
            builder.append(lines.get(lineIx));
        }
        return builder.toString();
    }

    public RouteNotes() {
    }

    public void addMessage(String message) {
        messages.add(message);
    }

    public void addError(String error) {
        errors.add(error);
    }

    public void addWarning(String warning) {
        warnings.add(warning);
    }

    /**
     * Unlike the joined getters, this returns the live list, so callers can change the messages
     * through it.
     */
    public List<String> getMessages() {
        return messages;
    }

    public String getDescription() {
        return description;
    }

    public String getErrors() {
        return joinLines(errors);
    }

    public String getWarnings() {
        return joinLines(warnings);
    }

    public String getSummary() {
        return summary;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
