/*
 * A labelled button with an int code, bound through @Key, with the code read from an '@code'
 * attribute. equals and hashCode cover exactly code and label, and a null label equals only
 * another null label.
 */
package be.belmetor.primetime.rest.model;

import com.google.api.client.util.Key;

public class FunctionKeyButton {
    @Key("@code") public int code;
    @Key public String label;
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Fold with multiplier 31 over code, then label; a null label adds 0.
        result = prime * result + code;
        result = prime * result + ((label == null) ? 0 : label.hashCode());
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
        FunctionKeyButton other = (FunctionKeyButton) obj;
        if (code != other.code)
            return false;
        if (label == null) {
            if (other.label != null)
                return false;
        } else if (!label.equals(other.label))
            return false;
        return true;
    }   
}
