/*
 * Turns a task into display strings by filling templates through TaskTemplater. The name and
 * custom-icon templates come from the current user's task settings, read lazily and kept once the
 * name template is non-null, while lockbox text uses a template passed in. Every public method
 * catches any exception and returns a fallback string instead of throwing.
 */
package eu.rallanor.task;

import android.util.Log;

import com.google.common.base.Strings;

import eu.rallanor.chunk.TaskTemplater;
import eu.rallanor.data.Settings;
import eu.rallanor.task.data.Task;
import eu.rallanor.user.settings.UserSettingsManager;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class TaskTemplateGenerator
{
    private static final String TAG = "TaskNameGenerator";
    
    @Bean
    TaskTemplater mTaskTemplater;
    
    @Bean
    UserSettingsManager mSettingsManager;
    
    private String mNameTemplate;
    private String mCustomIconTemplate;
    
    void initTemplates()
    {
        // Caching keys on the name template only: if that setting is null, settings are read again
        // on every call, and the icon template is refreshed with it.
        if (mNameTemplate == null)
        {
            Settings settings = mSettingsManager.getCurrentUserSettings();
            mNameTemplate = settings.userSettings.taskSettings.nameTemplate;
            mCustomIconTemplate = settings.userSettings.taskSettings.customIconTemplate;
        }
    }
    
    public String getLockboxInformation(Task pTask, String pTemplate) 
    {
        try
        {
            return mTaskTemplater.getFromTemplate(pTask, pTemplate);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error", e);
            // Returns the literal "error" on failure, so callers always get a string.
            return "error";
        }
    }
    
    public String getName(Task pTask)
    {
        try
        {
            initTemplates();
            return mTaskTemplater.getFromTemplate(pTask, mNameTemplate);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error", e);
            // Falls back to the task's stored name when filling the template fails.
            return pTask.getName();
        }
    }
    
    public String getCustomIconName(Task pTask) 
    {
        try
        {
            initTemplates();
            // A missing or empty icon template means no custom icon, returned as an empty string,
            // the same as on error.
            if (Strings.isNullOrEmpty(mCustomIconTemplate))
            {
                return "";
            }
            return mTaskTemplater.getFromTemplate(pTask, mCustomIconTemplate);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error", e);
            return "";
        }

    }
}
