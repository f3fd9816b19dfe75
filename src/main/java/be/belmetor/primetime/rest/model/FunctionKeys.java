/*
 * Holds the list of function keys in a device profile.
 */
package be.belmetor.primetime.rest.model;

import com.google.api.client.util.Key;

import java.util.List;

/**
 * Equality covers the whole list, so DeviceProfile.equals sees any change to a key.
 */
public class FunctionKeys {
    /**
     * Filled from the repeated functionKey elements, in document order; null when the profile has
     * none.
     */
    @Key("functionKey") public List<FunctionKey> functionKeys;
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // List.hashCode combines each element's hash, so it follows FunctionKey.hashCode.
        result = prime * result + ((functionKeys == null) ? 0 : functionKeys.hashCode());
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
        FunctionKeys other = (FunctionKeys) obj;
        if (functionKeys == null) {
            if (other.functionKeys != null)
                return false;
        } else if (!functionKeys.equals(other.functionKeys))
            return false;
        return true;
    }
}
