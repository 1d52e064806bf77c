/*
 * Wraps a GenericForms requirement with its parsed credential type so it can be stored as a View's
 * tag, then finds tagged views in a layout tree. createAutomationTag builds tags only for
 * requirements with an input. The search methods walk a view hierarchy depth-first and collect
 * views tagged with an AutomationTag, and the type, credential-id, EditText and debug lookups all
 * filter that list.
 */
package com.pelvaro.auth.ui;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelvaro.auth.genericforms.GenericFormsRequirement;

import java.util.ArrayList;

/**
 * This class caches relevant details about a GenericForms Requirement which describe how some TextInputs can be automated.
 */
public class AutomationTag {
    public final GenericFormsRequirement Requirement;
    public final AutomationCredentialTypeId Type;

    private AutomationTag(GenericFormsRequirement requirement) {
        this.Requirement = requirement;
        // Type is parsed once here, and parse yields UNKNOWN when the requirement's credential is
        // null.
        this.Type = AutomationCredentialTypeId.parse(requirement);
    }

    public static AutomationTag createAutomationTag(GenericFormsRequirement requirement) {
        try {
            if (!DialogBuilderUtils.hasInput(requirement)) return null;

            return new AutomationTag(requirement);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return a description of this tag's type and requirement
     */
    @Override
    public String toString() {
        return "AutomationTag: " + this.Type + "\n" + this.Requirement.toString();
    }

    /**
     * Search the view and all of it's children for tagged elements and dump the GenericForms type and ID from each AutomationTag instance
     * 
     * This is a debug/development function and is not useful when running in production.
     * 
     * @param view the view to search and log for tagged view objects
     */
    public static void debugTraceAllAutomationTaggedInputs(final View view) {
        ArrayList<View> taggedViews = searchViewContainerForTaggedInputs(view);
        for (View v : taggedViews) {
            // The cast holds because the search only collects views whose tag is an AutomationTag.
            AutomationTag tag = (AutomationTag) v.getTag();

            String traceMessage = v.getClass().getName() + ": getId() is (" + v.getId() + ")  \n" + "AutomationTag: " + tag.toString();

            Log.d("AutomationTag", traceMessage);
        }
    }

    public static ArrayList<View> findViewsWithType(final View view, final AutomationCredentialTypeId type) {
        ArrayList<View> viewsWithType = new ArrayList<View>();

        ArrayList<View> taggedViews = AutomationTag.searchViewContainerForTaggedInputs(view);
        for (View v : taggedViews) {
            AutomationTag tag = (AutomationTag) v.getTag();
            if (tag.Type == type) viewsWithType.add(v);
        }
        return viewsWithType;
    }

    public static View findViewWithCredentialId(final View view, final String credentialId) {
        ArrayList<View> taggedViews = AutomationTag.searchViewContainerForTaggedInputs(view);
        for (View v : taggedViews) {
            AutomationTag tag = (AutomationTag) v.getTag();
            // Matching ignores case, the first match in depth-first order wins, and credentialId
            // must not be null.
            if (credentialId.equalsIgnoreCase(tag.Requirement.credential.id)) return v;
        }

        return null;
    }

    public static ArrayList<EditText> findEditTexts(View view, AutomationCredentialTypeId type) {
        ArrayList<View> taggedViews = findViewsWithType(view, type);

        ArrayList<EditText> editViews = new ArrayList<EditText>();
        for (View v : taggedViews) {
            // Tagged views of other classes are dropped, so this list can be shorter than
            // findViewsWithType's.
            if (v instanceof EditText) {
                editViews.add((EditText) v);
            }
        }

        return editViews;
    }

    public static ArrayList<View> searchViewContainerForTaggedInputs(final View view) {
        ArrayList<View> taggedViews = new ArrayList<View>();
        searchViewContainerForTaggedInputs(view, taggedViews);
        return taggedViews;
    }

    public static void searchViewContainerForTaggedInputs(final View view, final ArrayList<View> taggedViews) {
        final Object tag = view.getTag();
        final boolean isTagged = tag instanceof AutomationTag;
        // Returning here skips the view's children, so tags nested inside a tagged ViewGroup are
        // never found.
        if (isTagged) {
            taggedViews.add(view);
            return;
        }

        // Children are visited in index order, so a layout holding tagged EditText A, then a group
        // containing tagged B, yields [A, B].
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; ++i) {
                View child = viewGroup.getChildAt(i);
                searchViewContainerForTaggedInputs(child, taggedViews);
            }
        }
    }
}
