/*
 * Typed list of link rows, with each element created as a CLink.
 */
package ru.nortetia.sagittarius.classes;

////////////// List of links
public class LLink extends ADataSet<CLink> {

	@Override
	CLink getNew() {
		return new CLink();
	}

}
