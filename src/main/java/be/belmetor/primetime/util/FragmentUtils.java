/*
 * Copies an activity's intent into a Bundle for use as fragment arguments.
 */
package be.belmetor.primetime.util;

import android.content.Intent;
import android.os.Bundle;

/**
 * Hands an activity's intent on to its fragments.
 */
public class FragmentUtils
{

    /**
     * Argument key under which the intent's data URI is stored.
     */
    public static final String KEY_URI = "_uri";

    /**
     * The intent's data, under KEY_URI, and its extras, as fragment arguments.
     */
    public static Bundle intentToFragmentArguments(Intent intent)
    {
        Bundle arguments = new Bundle();
        // A null intent gives an empty bundle, never null.
        if (intent == null)
        {
            return arguments;
        }

        if (intent.getData() != null)
        {
            arguments.putParcelable(KEY_URI, intent.getData());
        }

        if (intent.getExtras() != null)
        {
            // Extras are added after the URI, so an extra named "_uri" replaces it.
            arguments.putAll(intent.getExtras());
        }

        return arguments;
    }

}
