package app.notes;

import androidx.arch.core.util.Function;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

/**
 * ViewModelProviders.of(this) gives one instance per NotesFragment, and it holds the section
 * number set in onCreate.
 */
public class SectionViewModel extends ViewModel {

    private MutableLiveData<Integer> sectionNumber = new MutableLiveData<Integer>();

    public SectionViewModel() {
        Transformations.map(sectionNumber, new Function<Integer, String>() {
            @Override
            public String apply(Integer input) {
                return "Hello world from section: " + input;
            }
        });
    }

    public void setSection(int index) {
        sectionNumber.setValue(index);
    }
}
