/*
 * Shows a toolbar with an up arrow and a grid of six team members, each given as a drawable and a
 * display name. The toolbar's title is set again as a span carrying a custom font. The fixed
 * member list goes to TeamGridAdapter together with the item_member layout. The up arrow behaves
 * like the back button, and onResume and onPause report this activity to MainApplication as the
 * other activities do.
 */
package com.norvevik.waveit.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;
import android.widget.GridView;

import com.norvevik.waveit.R;
import com.norvevik.waveit.models.MemberTeam;
import com.norvevik.waveit.utils.MainApplication;
import com.norvevik.waveit.utils.TypefaceSpan;
import com.norvevik.waveit.views.TeamGridAdapter;

import java.util.ArrayList;

/**
 * Activity to show team members
 */
public class TeamActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        // getSupportActionBar can return null, so the up arrow and the styled title are applied
        // only when an action bar exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            // The span covers the whole title, from 0 to its length. EXCLUSIVE_EXCLUSIVE keeps
            // text inserted later at either edge from taking on the font.
            Spannable spannableString = new SpannableString(toolbar.getTitle());
            spannableString.setSpan(new TypefaceSpan(this, "HelveticaNeueMedium.ttf"),
                    0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            actionBar.setTitle(spannableString);
        }

        GridView gridViewMembers = (GridView) findViewById(R.id.gridViewMembers);

        // The six members are fixed here in code, and nothing else in this activity changes the
        // list.
        ArrayList<MemberTeam> listTeamMembers = new ArrayList<MemberTeam>();
        listTeamMembers.add(new MemberTeam(R.drawable.image_alex, "Sam"));
        listTeamMembers.add(new MemberTeam(R.drawable.image_dany, "Robin"));
        listTeamMembers.add(new MemberTeam(R.drawable.image_jose, "Casey"));
        listTeamMembers.add(new MemberTeam(R.drawable.image_eleazar, "Morgan"));
        listTeamMembers.add(new MemberTeam(R.drawable.image_jorge, "Taylor"));
        listTeamMembers.add(new MemberTeam(R.drawable.image_genaro, "Jordan"));

        TeamGridAdapter gridAdapter = new TeamGridAdapter(TeamActivity.this, R.layout.item_member, listTeamMembers);

        gridViewMembers.setAdapter(gridAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // android.R.id.home is the toolbar's up arrow. It is handled as a back press and
            // returns true so the event counts as consumed. Any other item goes to the superclass.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        MainApplication.activityResumed();
        MainApplication.setCurrentlyVisible(getLocalClassName(), this);
    }

    @Override
    protected void onPause() {
        // The pause is reported before super.onPause runs, matching SignUpActivity.
        MainApplication.activityPaused();
        super.onPause();
    }
}
