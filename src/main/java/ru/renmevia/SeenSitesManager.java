/*
 * Collects the short URLs of the sites passed in, once each and in first-seen order, and renders
 * them as one comma-joined string; each method locks on the instance.
 */
package ru.renmevia;

import android.text.TextUtils;

import java.util.LinkedHashSet;
import java.util.Set;

import ru.renmevia.model.Site;

public class SeenSitesManager {

    private final Set<String> seenSites = new LinkedHashSet<String>();

    public synchronized void addSeenSite(Site site) {
        // Sites without a short URL are skipped, so the count covers only sites that have one.
        if (site.getShortUrl() != null) {
            seenSites.add(site.getShortUrl());
        }
    }

    public synchronized int getSeenSitesCount() {
        return seenSites.size();
    }

    public synchronized void clearSeenSites() {
        seenSites.clear();
    }

    @Override
    public synchronized String toString() {
        return TextUtils.join(",", seenSites);
    }
}
