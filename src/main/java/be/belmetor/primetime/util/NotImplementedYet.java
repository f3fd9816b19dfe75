/*
 * Shows a short toast saying that a function is not implemented yet.
 */
package be.belmetor.primetime.util;

import android.content.Context;
import android.widget.Toast;

public class NotImplementedYet
{

    public static void show(Context context)
    {
        Toast.makeText(context, "This function is not yet implemented.", Toast.LENGTH_SHORT).show();
    }

}
