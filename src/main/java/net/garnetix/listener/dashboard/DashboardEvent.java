/*
 * Empty marker interface that the dashboard click listeners extend, giving them one common type.
 */
package net.garnetix.listener.dashboard;

public interface DashboardEvent {
}
