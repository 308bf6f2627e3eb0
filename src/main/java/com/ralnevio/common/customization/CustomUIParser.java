/*
 * Builds a JsonCustomization object tree from a JSON object by reflection. map creates an instance
 * of the target class and, for each of its declared fields, calls the setter named "set" plus the
 * capitalized field name with the value under the JSON key of the same name. Fields typed as an
 * interface are filled by mapArray with a list whose elements use the class from the field's
 * generic argument. Nested objects recurse back into map, so the JSON shape must mirror the class
 * fields.
 */
package com.ralnevio.common.customization;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class CustomUIParser {

    /**
     * Any reflection or JSON failure is printed and turned into null, so callers get null for both
     * an absent and a malformed customization.
     */
    public static JsonCustomization getJsonCustomization(JSONObject mUiCustomizationLayer) {
        if (mUiCustomizationLayer == null) return null;
        try {
            return (JsonCustomization) map(mUiCustomizationLayer, JsonCustomization.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns an ArrayList, so the setter receiving it must accept a List-compatible type. A null
     * array (missing key) gives an empty list.
     */
    private static Object mapArray(JSONArray jsonArray, Class<?> rootType) throws Exception {

        ArrayList<Object> list = new ArrayList<>();

        // Checking for null inside the loop condition is what turns a missing key into an empty
        // list.
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {

            JSONObject jsonObject = jsonArray.getJSONObject(i);
            // Each element needs a fresh instance, so rootType must have an accessible no-argument
            // constructor.
            Object object = rootType.newInstance();

            for (Field f : object.getClass().getDeclaredFields()) {

                // Interface-typed fields are treated as lists: the first generic argument, such as
                // ViewObject in List<ViewObject>, is the element class for the recursive call.
                if (f.getType().isInterface()) {

                    Method method = object.getClass().getDeclaredMethod("set" + capitalize(f.getName()), f.getType());
                    method.invoke(
                            object,
                            mapArray(
                                    jsonObject.optJSONArray(f.getName()),
                                    (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0]
                            ));
                }

                else if (jsonObject.optString(f.getName()).length() > 0) {

                    Method method = object.getClass().getDeclaredMethod("set" + capitalize(f.getName()), f.getType());

                    // A Double setter gets getDouble, so a JSON 5 arrives as 5.0; other setters
                    // receive the raw JSON value.
                    if (jsonObject.optJSONObject(f.getName()) == null)
                        method.invoke(object, method.getParameterTypes()[0] == Double.class ? jsonObject.getDouble(f.getName()) : jsonObject.opt(f.getName()));
                    else
                        method.invoke(object, map(jsonObject.getJSONObject(f.getName()), f.getType()));
                }
            }

            list.add(object);
        }

        return list;
    }

    private static Object map(JSONObject jsonObject, Class<?> rootType) throws Exception {

        Object object = rootType.newInstance();

        // Only fields declared on rootType itself are visited, not inherited ones.
        for (Field f : object.getClass().getDeclaredFields()) {
            String mapValue = f.getName();
            Field declaredField = object.getClass().getDeclaredField(mapValue);

            if (declaredField.getType().isInterface()) {

                Method method = object.getClass().getDeclaredMethod("set" + capitalize(f.getName()), f.getType());

                method.invoke(
                        object,
                        mapArray(
                                jsonObject.optJSONArray(f.getName()),
                                (Class<?>) ((ParameterizedType) declaredField.getGenericType()).getActualTypeArguments()[0]
                        ));
            }

            else if (jsonObject.optString(f.getName()).length() > 0) {

                // The setter's parameter type must equal the field type. Otherwise
                // getDeclaredMethod throws, which aborts the whole parse.
                Method method = object.getClass().getDeclaredMethod("set" + capitalize(f.getName()), f.getType());

                // optString returns an empty string for a missing key, so absent and empty-string
                // values are skipped and keep the field's default.
                if (jsonObject.optJSONObject(f.getName()) == null) {
                    if (method.getParameterTypes()[0] == Double.class) {
                        method.invoke(object, jsonObject.getDouble(f.getName()));
                    } else {
                        method.invoke(object, jsonObject.opt(f.getName()));
                    }
                }
                else
                    method.invoke(object, map(jsonObject.optJSONObject(f.getName()), f.getType()));
            }
        }

        return object;
    }

    /**
     * For example, "backLayer" becomes "BackLayer", giving the setter name "setBackLayer".
     */
    private static String capitalize(String line)
    {
        return Character.toUpperCase(line.charAt(0)) + line.substring(1);
    }

}
