package com.fenrato.testing.api.automation;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.api.ActivityWatcher;
import com.fenrato.testing.api.NavHashGenerator;
import com.fenrato.testing.api.ViewOps;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides a single entry point to automation operations that are not inherently
 * control-specific.
 *
 */
class ElementAutomationImpl implements ElementAutomation {

    private final DependencyProvider dependencyProvider;
    private final NavHashGenerator navHashGenerator;
    /**
     * Static because the static nested JsonFormat reads it. Each constructor assigns it, so
     * JsonFormat.processView depends on an ElementAutomationImpl having been built first. If there
     * are several instances, the formatter from the most recently built one is used.
     */
    private static JsonFormatter jsonFormatter;

    /**
     * Internal static class that converts a View and its property fields to JSON and
     * names the fields of the resulting JSON objects.
     */
    private static class JsonFormat {
        /**
         * Partial static class for Root elements. Nested within JsonFormat. This provides
         * names of fields and array entries of the root of the returned JSON object.
         */
        private static class Root {
            public static final String ARR_FIELD_ELEMENTS = "elements";
            public static final String STR_FIELD_NAVHASH = "navHash";
        }

        /**
         * Static class for elements. Nested within JsonFormat.This provides names of the
         * fields and array entries of each View object returned in the heirarchy.
         */
        private static class Element {
            public static final String STR_FIELD_KEY = "platformKey";
            public static final String STR_FIELD_TYPE = "type";
            public static final String STR_FIELD_TYPE_CHAIN = "typeChain";
            public static final String INT_FIELD_IDENTIFIER = "identifier";
            public static final String ARR_FIELD_CHILDREN = "children";
            public static final String OBJ_FIELD_PROPERTIES = "properties";
        }

        /**
         * Creates a JSONObject (child) representation for individual views. The
         * major properties of the views and their classes found through reflection
         * are added
         */
        public static JSONObject viewToJson(View view) throws JSONException {
            JSONObject viewPropertiesJson = new JSONObject();
            StringBuilder typeChainBuilder = new StringBuilder();

            // Both the properties object and the type chain must be filled before they are placed
            // into the result below.
            processView(view, viewPropertiesJson, typeChainBuilder);

            JSONObject json = new JSONObject();

            json.put(Element.STR_FIELD_KEY, "android");
            json.put(Element.STR_FIELD_TYPE, view.getClass().getName());
            json.put(Element.STR_FIELD_TYPE_CHAIN, typeChainBuilder.toString());
            // The identifier is the view's hashCode(). findViewByIdentifier compares against this
            // same value, so the two must stay in step. If two views share a hash code, the lookup
            // returns the first one in depth-first order.
            json.put(Element.INT_FIELD_IDENTIFIER, view.hashCode());

            //No child elements will be added in this method as they're added to the parent that
            //calls this method but this reserves the immediate slot for them
            json.put(Element.ARR_FIELD_CHILDREN, new JSONArray());

            json.put(Element.OBJ_FIELD_PROPERTIES, viewPropertiesJson);

            return json;
        }

        /**
         * Processes a view's class properties through reflection to build up a view's JSON member map
         *
         * @param inView             in view to be processed
         * @param outViewAsJson      filled in with JSON values for properties
         * @param outTypeChain       filled in with the type chain
         */
        public static void processView(View inView, JSONObject outViewAsJson, StringBuilder outTypeChain) throws JSONException {
            Class<?> clazz = inView.getClass();

            // The walk stops at Object, so Object's own fields are never read. The chain still
            // ends with this name, because it is appended after the last superclass step.
            String objectClassName = "java.lang.Object";

            // The chain becomes "runtime class::superclass::...::java.lang.Object". For a
            // FrameLayout that is
            // "android.widget.FrameLayout::android.view.ViewGroup::android.view.View::java.lang.Object".
            outTypeChain.append(clazz.getName());
            while (!clazz.getName().equals(objectClassName)) {
                Field[] fields = clazz.getDeclaredFields();

                for (Field field : fields) {
                    int modifiers = field.getModifiers();

                    // Filter out static final
                    if (Modifier.isFinal(modifiers) && Modifier.isStatic(modifiers)) {
                        continue;
                    }

                    try {
                        field.setAccessible(true);

                        Object fieldJson = jsonFormatter.primitiveFieldsToJson(field.get(inView));

                        // The subclass is processed before its superclasses, so if a superclass
                        // declares a field with the same name, its value overwrites the subclass
                        // entry.
                        outViewAsJson.put(field.getName(), fieldJson);
                    } catch (IllegalAccessException e) {
                        // Only IllegalAccessException becomes the "-" placeholder. Any other
                        // exception from setAccessible, the formatter or put propagates to the
                        // caller.
                        outViewAsJson.put(field.getName(), "-");

                        e.printStackTrace();
                    }
                }

                clazz = clazz.getSuperclass();

                outTypeChain.append("::");
                outTypeChain.append(clazz.getName());
            }

            String viewStringId = ViewOps.getIdName(inView);

            // Written after all reflected fields, so this resource id name replaces any reflected
            // field that is also called "id".
            outViewAsJson.put("id", viewStringId);
        }
    }

    ElementAutomationImpl(DependencyProvider dependencyProvider) {
        this.dependencyProvider = dependencyProvider;
        navHashGenerator = dependencyProvider.getSingleton(NavHashGenerator.class);
        jsonFormatter = dependencyProvider.getSingleton(JsonFormatter.class);
    }

    /**
     * Generates a JSONObject View hierarchy and appends it to an array. It appends that
     * array to a JSONObject with the key "elements". Also built in is a navHash as the key
     * "navHash" that represents the current loaded application activity
     *
     * @return Object representation of the current loaded window
     */
    @Override
    public JSONObject getElements() {
        try {
            // Any failure, including the activity being null, ends in the catch below and yields
            // an empty JSON object rather than an exception.
            Activity activity = dependencyProvider.getSingleton(ActivityWatcher.class).getCurrentActivity();
            View v = activity.getWindow().getDecorView();
            JSONObject viewTreeAsJson = viewTreeToJson(v);
            JSONArray elements = new JSONArray();
            elements.put(viewTreeAsJson);
            String navHash = navHashGenerator.generate(activity);

            JSONObject result = new JSONObject();
            result.put(JsonFormat.Root.ARR_FIELD_ELEMENTS, elements);
            result.put(JsonFormat.Root.STR_FIELD_NAVHASH, navHash);

            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return new JSONObject();
    }

    @Override
    public View findViewByIdentifier(int identifier) {
        try {
            Activity activity = dependencyProvider.getSingleton(ActivityWatcher.class).getCurrentActivity();
            View v = activity.getWindow().getDecorView();

            return findViewByIdentifier(v, identifier);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Gets the property packages and heirarchy relationships needed for a JSON representation
     * of a View, including type/ class information found through reflection
     *
     * @param view to be parsed
     * @return JsonObject of a View with children
     */
    private JSONObject viewTreeToJson(View view) throws JSONException {
        //Process the top level of the view.
        if (view instanceof ViewGroup) {
            JSONObject json = JsonFormat.viewToJson(view);
            // This is the same array that viewToJson placed into json, so filling it here fills
            // the returned tree.
            JSONArray children = json.getJSONArray(JsonFormat.Element.ARR_FIELD_CHILDREN);

            int childCount = ((ViewGroup) view).getChildCount();

            for (int childIdx = 0; childIdx < childCount; ++childIdx) {
                View nextView = ((ViewGroup) view).getChildAt(childIdx);
                JSONObject childTree = viewTreeToJson(nextView);

                // Putting children at their own index keeps the JSON order the same as the
                // ViewGroup child order.
                children.put(childIdx, childTree);
            }

            return json;
        } else {
            return JsonFormat.viewToJson(view);
        }
    }

    private View findViewByIdentifier(View view, int identifier) {
        // Pre-order search: a view is checked before its children, so an ancestor with a matching
        // hash code wins over any descendant.
        if (view.hashCode() == identifier) {
            return view;
        }

        View foundView = null;

        if (view instanceof ViewGroup) {
            int childCount = ((ViewGroup) view).getChildCount();

            // The loop stops at the first match, so later siblings are never visited.
            for (int childIdx = 0; childIdx < childCount && foundView == null; ++childIdx) {
                View nextView = ((ViewGroup) view).getChildAt(childIdx);

                foundView = findViewByIdentifier(nextView, identifier);
            }

            return foundView;
        }

        return null;
    }
}
