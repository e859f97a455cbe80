/*
 * Fills a spinner with the category names stored in the local database. When the login button is
 * pressed with a non-blank code, it stores the chosen category's id and the trimmed code in the
 * shared PrefManager, then opens MainActivity.
 */
package com.valvoria.services.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.valvoria.services.MyApplication;
import com.valvoria.services.PrefManager;
import com.valvoria.services.R;
import com.valvoria.services.model.Category;
import com.valvoria.services.utils.Dbhelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks one of the stored categories and takes its code; both are kept for every later request.
 */
public class LoginActivity extends AppCompatActivity {

    private Spinner cats;
    private EditText code;
    private List<Category> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        // The list comes back in id order, and the spinner positions match it one to one. The
        // click handler relies on this to turn a position back into a Category.
        list = new Dbhelper(this).get_cats();
        List<String> names = new ArrayList<String>();
        for (Category c : list) {
            names.add(c.getName());
        }
        cats = (Spinner) findViewById(R.id.cats);
        cats.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, names));
        code = (EditText) findViewById(R.id.code);

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed so that surrounding spaces are neither accepted nor stored: " 2222 " is
                // saved as "2222".
                String c = code.getText().toString().trim();
                if (c.equals("")) {
                    // With a blank code the field shows an error built from the code and rq
                    // strings, and nothing is stored or started.
                    code.setError(getString(R.string.code) + " " + getString(R.string.rq));
                    return;
                }
                PrefManager pref = MyApplication.getInstance().getPrefManager();
                // Position 1 picks the second category in id order, for example id 2.
                pref.setcatid(list.get(cats.getSelectedItemPosition()).getId());
                pref.setcode(c);
                // No finish() call, so this screen stays on the back stack below MainActivity.
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
            }
        });
    }
}
