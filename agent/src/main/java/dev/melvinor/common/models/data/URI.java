package dev.melvinor.common.models.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A path such as /users/42. A configured path may hold template segments such as {id}; each one
 * stands for any one segment when two URIs are compared. In JSON a URI is its plain path.
 */
public class URI {

    private final String uriPath;

    @JsonCreator
    public URI(String uriPath) {
        this.uriPath = uriPath;
    }

    /**
     * Makes a URI from a request's path.
     */
    public static URI getNonTemplatedURI(String uriPath) {
        // The path is taken as given. A segment written in braces would still count as a template.
        return new URI(uriPath);
    }

    @JsonValue
    public String getUriPath() {
        return uriPath;
    }

    private String[] getSegments() {
        // A limit of -1 keeps trailing empty segments. "/users/" gives ["", "users", ""], three
        // segments, so it never equals "/users", which has two.
        return uriPath.split("/", -1);
    }

    private static boolean isTemplateSegment(String segment) {
        // "{}" counts as a template segment, while "{id" does not.
        return segment.startsWith("{") && segment.endsWith("}");
    }

    /**
     * Equal when both paths have as many segments and each pair of segments is the same or one of
     * them is a template segment.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof URI)) {
            return false;
        }
        String[] segments = getSegments();
        String[] otherSegments = ((URI) o).getSegments();
        if (segments.length != otherSegments.length) {
            return false;
        }
        for (int i = 0; i < segments.length; i++) {
            // A template on either side matches any segment. Two concrete paths can therefore each
            // equal /a/{x} yet differ from each other.
            if (!segments[i].equals(otherSegments[i]) && !isTemplateSegment(segments[i])
                    && !isTemplateSegment(otherSegments[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * A template segment equals any segment, so only the number of segments can be hashed.
     */
    @Override
    public int hashCode() {
        // For example, "/a/b" and "/x/y" both hash to 3 and share a bucket.
        return getSegments().length;
    }

    @Override
    public String toString() {
        return uriPath;
    }
}
