/*
 * Holds the buttons of one function key.
 */
package be.belmetor.primetime.rest.model;

import com.google.api.client.util.Key;

import java.util.List;

/**
 * Equality covers the whole list of buttons, in order.
 */
public class FunctionKeyButtons {
    /**
     * The parser fills this list from the repeated functionKeyButton elements, keeping their
     * order.
     */
    @Key("functionKeyButton") public List<FunctionKeyButton> functionKeyButtons;
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null list hashes as 0, and two null lists compare equal in equals below.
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
        FunctionKeyButtons other = (FunctionKeyButtons) obj;
        if (functionKeyButtons == null) {
            if (other.functionKeyButtons != null)
                return false;
        } else if (!functionKeyButtons.equals(other.functionKeyButtons))
            return false;
        return true;
    }
}
