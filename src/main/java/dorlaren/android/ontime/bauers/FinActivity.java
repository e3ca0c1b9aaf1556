/*
 * Finishes itself in onCreate, so launching it shows no screen of its own.
 */
package dorlaren.android.ontime.bauers;

import android.app.Activity;
import android.os.Bundle;

public class FinActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        finish();
    }
}
