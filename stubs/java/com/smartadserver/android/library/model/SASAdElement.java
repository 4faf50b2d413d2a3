// Stand-in for com.smartadserver.android.library.model.SASAdElement (the Smart AdServer SDK is not
// served). The ad service is not rebuilt: an element carries no ad data.
package com.smartadserver.android.library.model;

public class SASAdElement {
}
