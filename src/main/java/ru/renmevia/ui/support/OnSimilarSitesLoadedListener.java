/*
 * Callback receiving the list of sites once similar sites finish loading.
 */
package ru.renmevia.ui.support;

import java.util.List;

import ru.renmevia.model.Site;

public interface OnSimilarSitesLoadedListener {
	
	void onSimilarSitesLoaded(List<Site> sites);
	
}
