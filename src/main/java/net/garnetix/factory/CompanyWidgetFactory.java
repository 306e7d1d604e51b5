/*
 * Maps string keys from a company page configuration to widget views and supplies a default
 * display order built from the same keys. The callback list passed to the constructor is handed to
 * every widget that createWidget builds, and order lists exactly the eight keys that createWidget
 * recognises.
 */
package net.garnetix.factory;

import android.content.Context;

import java.util.ArrayList;

import net.garnetix.listener.dashboard.DashboardEvent;
import net.garnetix.view.company.DashboardWidget;
import net.garnetix.view.company.DescriptionWidget;
import net.garnetix.view.company.DiscountsWidget;
import net.garnetix.view.company.ExamplesWidget;
import net.garnetix.view.company.InteriorWidget;
import net.garnetix.view.company.LinksWidget;
import net.garnetix.view.company.ReviewsWidget;
import net.garnetix.view.company.ServicesWidget;
import net.garnetix.view.company.WorkersWidget;

/**
 * Фабрика, используемая на странице компании для формирования
 * виджетов в соответствии с настроечным массивом.
 */
public class CompanyWidgetFactory {

    /**
     * Public so callers can refer to the reviews key without repeating the literal.
     */
    public static final String REVIEWS = "reviews";

    /**
     * Given to each created widget by reference through setEvents, so every widget receives the
     * same list instance.
     */
    private final ArrayList<DashboardEvent> callbacks;

    public CompanyWidgetFactory(ArrayList<DashboardEvent> callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Matching is exact and case sensitive: "masters" gives a WorkersWidget, while "Masters" or
     * any unknown key returns null with no events set. A null key throws because equals is called
     * on it.
     */
    public DashboardWidget createWidget(String widgetType, Context context) {
        DashboardWidget widget = null;
        if (widgetType.equals("shares")) {
            widget = new DiscountsWidget(context);
        } else if (widgetType.equals("gallery")) {
            widget = new InteriorWidget(context);
        } else if (widgetType.equals("description")) {
            widget = new DescriptionWidget(context);
        } else if (widgetType.equals("links")) {
            widget = new LinksWidget(context);
        } else if (widgetType.equals("services")) {
            widget = new ServicesWidget(context);
        } else if (widgetType.equals("masters")) {
            widget = new WorkersWidget(context);
        } else if (widgetType.equals(REVIEWS)) {
            widget = new ReviewsWidget(context);
        } else if (widgetType.equals("examples")) {
            widget = new ExamplesWidget(context);
        }

        if (widget != null) {
            widget.setEvents(callbacks);
        }

        return widget;
    }

    /**
     * Задает порядок отображения элементов на странице компании
     *
     * @return список ключей, указывающих порядок отображения элементов
     */
    public ArrayList<String> order() {
        // A new list is built on every call, so the caller can reorder or trim it without
        // affecting later calls.
        ArrayList<String> widgetsOrder = new ArrayList<>();
        widgetsOrder.add("shares");
        widgetsOrder.add("description");
        widgetsOrder.add("gallery");
        widgetsOrder.add("services");
        widgetsOrder.add("masters");
        widgetsOrder.add("examples");
        widgetsOrder.add("links");
        widgetsOrder.add(REVIEWS);
        return widgetsOrder;
    }
}
