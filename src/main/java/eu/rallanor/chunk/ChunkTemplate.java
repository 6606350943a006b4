package eu.rallanor.chunk;

import android.content.Context;

import com.x5.template.Chunk;
import com.x5.template.Theme;
import com.x5.template.providers.AndroidTemplates;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Makes Chunk templates from the app's assets (the themes folder).
 */
@EBean
public class ChunkTemplate {

    @RootContext
    Context mContext;

    private Theme mTheme;

    @AfterInject
    void init() {
        mTheme = new Theme(new AndroidTemplates(mContext));
    }

    /**
     * The chunk of the named template, to be filled and rendered with toString().
     */
    public Chunk makeAndroidChunk(String pTemplateName) {
        return mTheme.makeChunk(pTemplateName);
    }
}
