/*
 * Bounded last-in-first-out history of fragments: push ignores null and, once ten are held, drops
 * the oldest before adding, so at most ten remain.
 */
package app.chat2;

import androidx.fragment.app.Fragment;

import java.util.LinkedList;

public class FragmentStack {
	
	private LinkedList<Fragment> fragments;
	
	public FragmentStack() {
		fragments = new LinkedList<Fragment>();		
	}
	
	
	public void push(Fragment fragment) {
		
		if (fragment != null) {
			
			if (fragments.size() > 9) fragments.remove(0);
			fragments.add(fragment);
			
		}
		
	}
	
	public boolean hasFragments() {
		return fragments.size()>0;
	}
	
	public Fragment pop() {
		
		// Callers must check hasFragments first; on an empty stack get(-1) throws
		// IndexOutOfBoundsException.
		int count = fragments.size();
		Fragment fragment = fragments.get(count -1);
		fragments.remove(count -1);
		return fragment;
		
		
	}

}
