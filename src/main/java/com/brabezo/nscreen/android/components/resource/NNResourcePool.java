/*
 * Holds a list of NNResourceSet objects and defines no behavior.
 */
package com.brabezo.nscreen.android.components.resource;

import java.util.List;

public class NNResourcePool {
	List<NNResourceSet> _sets;
}
