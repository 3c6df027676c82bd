/*
 * A ViewModel that holds one fixed string, set in the constructor, and exposes it as read-only
 * LiveData.
 */
package ru.nortetia.sagittarius.zen.dashboard;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

public class DashboardViewModel extends ViewModel
{

    private MutableLiveData<String> mText;

    public DashboardViewModel()
    {
        mText = new MutableLiveData<>();
        mText.setValue("This is dashboard fragment");
    }

    public LiveData<String> getText()
    {
        return mText;
    }
}
