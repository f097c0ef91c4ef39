/*
 * Main menu: open maps the tapped view's id to a screen and starts it. The login and trainer
 * entries are shown or hidden in onResume, so they follow a login made on another screen. The
 * account entry needs a login: a logged-out user is sent to LoginActivity for a result, and
 * AccountActivity opens only when that returns RESULT_OK.
 */
package de.dallavo.buggyfit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.dallavo.buggyfit.Blog.BlogActivity;
import de.dallavo.buggyfit.News.NewsActivity;
import de.dallavo.buggyfit.Shop.ShopActivity;
import de.dallavo.buggyfit.Trainer.TrainerActivity;

/**
 * The main menu. Login is offered while logged out, the trainer view only to a logged-in user
 * whose role is not 5 (customer).
 */
public class HomeActivity extends AppCompatActivity {

    /**
     * Marks the login started from the account entry, the only result onActivityResult handles.
     */
    private static final int LOGIN_FOR_ACCOUNT = 1;

    AppPreference app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        app = AppPreference.getInstance(getApplicationContext());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText("MENÜ");
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Done in onResume rather than onCreate so returning from login updates the menu.
        findViewById(R.id.login).setVisibility(app.getLogin() ? View.GONE : View.VISIBLE);
        // The trainer entry needs both a login and a role other than 5.
        findViewById(R.id.trainer).setVisibility(app.getLogin() && app.getRole() != 5 ? View.VISIBLE : View.GONE);
    }

    public void open(View v) {
        Class<?> screen;
        switch (v.getId()) {
            case R.id.courses:
                screen = CourseFilterActivity.class;
                break;
            case R.id.myCourses:
                screen = MyCoursesActivity.class;
                break;
            case R.id.shop:
                screen = ShopActivity.class;
                break;
            case R.id.coupon:
                screen = CouponActivity.class;
                break;
            case R.id.news:
                screen = NewsActivity.class;
                break;
            case R.id.blog:
                screen = BlogActivity.class;
                break;
            case R.id.account:
                if (!app.getLogin()) {
                    startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_FOR_ACCOUNT);
                    // Returns so the startActivity below does not also open a screen.
                    return;
                }
                screen = AccountActivity.class;
                break;
            case R.id.login:
                screen = LoginActivity.class;
                break;
            case R.id.support:
                screen = SupportActivity.class;
                break;
            case R.id.trainer:
                screen = TrainerActivity.class;
                break;
            default:
                // Any view id without its own case opens AboutActivity.
                screen = AboutActivity.class;
                break;
        }
        startActivity(new Intent(this, screen));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled login leaves the user on the menu.
        if (requestCode == LOGIN_FOR_ACCOUNT && resultCode == RESULT_OK) {
            startActivity(new Intent(this, AccountActivity.class));
        }
    }
}
