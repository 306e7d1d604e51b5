/*
 * Callback that receives the clicked company's id and a photo URL string, typed as a
 * DashboardEvent.
 */
package net.garnetix.listener.dashboard;

public interface CompanyClickListener extends DashboardEvent {
    void onCompanyClicked(int companyId, String urlPhoto);
}
