package net.garnetix.activity;

/**
 * Base of the activities that open over the main one (login, booking): the toolbar and the fragment
 * container of NavigationActivity, without the drawer.
 */
public abstract class BaseActivity extends NavigationActivity {
}
