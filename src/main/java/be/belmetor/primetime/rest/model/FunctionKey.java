/*
 * A function key parsed from the device profile, with its id, description and button set. The @Key
 * fields are filled by the google-http-client data parser. The field-by-field equality lets a
 * stored profile be compared with a newly fetched one.
 */
package be.belmetor.primetime.rest.model;

import com.google.api.client.util.Key;

/**
 * Equality covers id, description and buttons. toString gives the description, which the function
 * key picker shows.
 */
public class FunctionKey {
    @Key public int id;
    @Key public String description;
    @Key public FunctionKeyButtons functionKeyButtons;
    @Override
    public String toString() {
        // Returns null when the profile gave no description.
        return description;
    }
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash mixes the fields in the same order as equals; null fields count as 0, so equal keys
        // hash alike.
        result = prime * result + id;
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((functionKeyButtons == null) ? 0 : functionKeyButtons.hashCode());
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FunctionKey other = (FunctionKey) obj;
        if (id != other.id)
            return false;
        if (description == null) {
            if (other.description != null)
                return false;
        } else if (!description.equals(other.description))
            return false;
        if (functionKeyButtons == null) {
            if (other.functionKeyButtons != null)
                return false;
        } else if (!functionKeyButtons.equals(other.functionKeyButtons))
            return false;
        return true;
    }
}
