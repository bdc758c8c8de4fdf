package garvilin.com.common;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Base of the screens with a back arrow: the Toolbar with id common_toolbar becomes the action
 * bar, and its Up arrow acts as Back.
 */
public class ToolbarBackActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    protected void setupToolbar() {
        toolbar = (Toolbar) findViewById(CommonRes.IdRes.common_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
