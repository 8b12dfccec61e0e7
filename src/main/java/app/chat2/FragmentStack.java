package app.chat2;

import androidx.fragment.app.Fragment;

import java.util.LinkedList;

public class FragmentStack {
	
	private LinkedList<Fragment> fragments;
	
	public FragmentStack() {
		fragments = new LinkedList<Fragment>();		
	}
	
	
	public void push(Fragment F) {
		
		if (F != null) {
			
			if (fragments.size() > 9) fragments.remove(0);
			fragments.add(F);
			
		}
		
	}
	
	public boolean hasFragments() {
		return fragments.size()>0;
	}
	
	public Fragment pop() {
		
		int NumPosts = fragments.size();
		Fragment Fra = fragments.get(NumPosts -1);
		fragments.remove(NumPosts -1);
		return Fra;
		
		
	}

}
