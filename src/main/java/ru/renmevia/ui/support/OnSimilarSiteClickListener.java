/*
 * Single-method callback through which a Site is handed to whoever implements it.
 */
package ru.renmevia.ui.support;

import ru.renmevia.model.Site;

public interface OnSimilarSiteClickListener {

	void onSimilarClick( Site similarSite);
}
