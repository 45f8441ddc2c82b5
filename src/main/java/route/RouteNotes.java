package route;

import java.util.ArrayList;
import java.util.List;

/**
 * Notes are string lists for appending information about a route
 */
public class RouteNotes {
    private final List messages = new ArrayList();
    private final List warnings = new ArrayList();
    private final List errors = new ArrayList();
    private String summary, description;

    private String joinLines(List lines) {
        final StringBuilder builder = new StringBuilder();
        for(int lineIx = 0; lineIx < lines.size(); lineIx++) {
            if(lineIx > 0) {
                builder.append('\u2028');
            }
            builder.append((String)lines.get(lineIx));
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

    public void addWarning(String message) {
        warnings.add(message);
    }

    public List getMessages() {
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
