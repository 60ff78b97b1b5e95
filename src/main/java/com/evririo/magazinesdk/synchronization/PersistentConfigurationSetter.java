/*
 * Turns a Recommendation into a typed write to SharedPreferences. fromSetter picks a subclass from
 * the recommendation's data type and lets Gson fill preferencesName, key and value from its JSON
 * data. It then attaches the recommendation and keeps the result only if it validates. apply
 * either writes the key or removes it. Each nested subclass supplies the value's type and the
 * matching Editor put call.
 */
package com.evririo.magazinesdk.synchronization;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evririo.magazinesdk.config.Recommendation;
import com.evririo.magazinesdk.utils.KeepClass;
import com.google.gson.Gson;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class PersistentConfigurationSetter<ValueType> implements KeepClass {


    protected String preferencesName = null;
    protected String key = null;
    /**
     * Transient, so Gson neither reads nor writes it. fromSetter sets it after parsing, and both
     * apply and toString need it to be set.
     */
    protected transient Recommendation mRecommendation;

    /**
     * Returns null for an unknown data type, for data that parses to null, or for a setter that
     * fails isValid. The data type must not be null, since a switch on a null String throws
     * NullPointerException. Example: dataType "CONFIGURATION_LONG" with data {"key":"k","value":5}
     * gives a ConfigurationLong holding 5L.
     */
    public static PersistentConfigurationSetter fromSetter(final Recommendation recommendation) {
        final Class<? extends PersistentConfigurationSetter> clazz;
        switch (recommendation.dataType) {
            case ConfigurationInteger.DATA_TYPE:
                clazz = ConfigurationInteger.class;
                break;
            case ConfigurationString.DATA_TYPE:
                clazz = ConfigurationString.class;
                break;
            case ConfigurationBoolean.DATA_TYPE:
                clazz = ConfigurationBoolean.class;
                break;
            case ConfigurationFloat.DATA_TYPE:
                clazz = ConfigurationFloat.class;
                break;
            case ConfigurationLong.DATA_TYPE:
                clazz = ConfigurationLong.class;
                break;
            case ConfigurationStringSet.DATA_TYPE:
                clazz = ConfigurationStringSet.class;
                break;
            default:
                return null;
        }

        final PersistentConfigurationSetter result = new Gson().fromJson(recommendation.data, clazz);
        if(result != null){
            result.mRecommendation = recommendation;
        }
        if (result == null || !result.isValid()) {
            return null;
        }
        return result;
    }

    /**
     * A disabled recommendation needs only a key, because apply will just remove that key. An
     * enabled one also needs a non-null value, which keeps putValue from unboxing null.
     */
    private boolean isValid(){
        return mRecommendation != null && !TextUtils.isEmpty(key) && (!mRecommendation.enabled || getValue() != null);
    }

    /**
     * Allows the write when the key is absent, or when its stored value is an instance of the
     * setter's type, so a setter never changes a key's type. Example: a stored Integer 5 under a
     * ConfigurationLong fails, because Long.class.isAssignableFrom(Integer.class) is false.
     */
    private boolean validateValue(SharedPreferences prefs){

        Map<String, ?> stringMap = prefs.getAll();
        if(!stringMap.containsKey(key)){
            return true;
        }else{
            Object value = stringMap.get(key);
            return getValueClass().isAssignableFrom(value.getClass());
        }
    }

    public boolean apply(final Context context) {

        // An empty or null preferencesName falls back to the shared customization file.
        final SharedPreferences preferences = TextUtils.isEmpty(preferencesName) ?
                context.getSharedPreferences("com.evririo.magazinesdk.MAGAZINE_CUSTOMIZATION_CONFIG_DATA_STORAGE", Context.MODE_PRIVATE) :
                context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();


        if(mRecommendation.enabled){
            if(validateValue(preferences)){
                putValue(editor);
            }else{
                // Returns before editor.apply(), so a type clash leaves the file untouched.
                return false;
            }
        }else{
            editor.remove(key);
        }

        // SharedPreferences apply() writes to disk asynchronously, so true means the edit was
        // accepted, not that it has been persisted.
        editor.apply();
        return true;
    }


    protected abstract void putValue(final SharedPreferences.Editor editor);
    protected abstract ValueType getValue();
    protected abstract Class<ValueType> getValueClass();

    /**
     * A disabled setter prints "<remove>" in place of a value, matching apply's removal.
     */
    @Override
    public String toString() {
        return "{" +
                "preferencesName='" + preferencesName + '\'' +
                ", key='" + key + '\'' +
                ", value=" + (mRecommendation.enabled ? getValue() : "<remove>") +
                '}';
    }

    /**
     * The value arrives from JSON as a List and is exposed as a Set.
     */
    static class ConfigurationStringSet extends PersistentConfigurationSetter<Set<String>> {
        public static final String DATA_TYPE = "CONFIGURATION_STRINGSET";
        private static final Class<?> valueClass = Set.class;
        private List<String> value;

        @Override
        protected void putValue(final SharedPreferences.Editor editor) {
            editor.putStringSet(key, getValue());
        }

        @Override
        protected Set<String> getValue() {
            // The JSON list is copied into a HashSet, so duplicate entries collapse and order is
            // lost; a missing list gives null.
            return value != null ? new HashSet<String>(value) : null;
        }

        @Override
        protected Class<Set<String>> getValueClass() {
            // The raw cast is needed because Set.class is a Class<Set>, not a Class<Set<String>>.
            // validateValue uses it to accept any stored Set implementation.
            return (Class)Set.class;
        }
    }


    static class ConfigurationLong extends PersistentConfigurationSetter<Long> {
        public static final String DATA_TYPE = "CONFIGURATION_LONG";

        private Long value;

        @Override
        protected void putValue(final SharedPreferences.Editor editor) {
            editor.putLong(key, getValue());
        }

        @Override
        protected Long getValue() {
            return value;
        }

        @Override
        protected Class<Long> getValueClass() {
            return Long.class;
        }
    }

    static class ConfigurationFloat extends PersistentConfigurationSetter<Float> {
        public static final String DATA_TYPE = "CONFIGURATION_FLOAT";

        private Float value;

        @Override
        protected void putValue(final SharedPreferences.Editor editor) {
            editor.putFloat(key, getValue());
        }

        @Override
        protected Float getValue() {
            return value;
        }

        @Override
        protected Class<Float> getValueClass() {
            return Float.class;
        }
    }

    static class ConfigurationBoolean extends PersistentConfigurationSetter<Boolean> {
        public static final String DATA_TYPE = "CONFIGURATION_BOOLEAN";

        private Boolean value;

        @Override
        protected void putValue(final SharedPreferences.Editor editor) {
            editor.putBoolean(key, getValue());
        }

        @Override
        protected Boolean getValue() {
            return value;
        }

        @Override
        protected Class<Boolean> getValueClass() {
            return Boolean.class;
        }
    }

    static class ConfigurationString extends PersistentConfigurationSetter<String> {
        public static final String DATA_TYPE = "CONFIGURATION_STRING";

        private String value;

        @Override
        protected void putValue(final SharedPreferences.Editor editor) {
            editor.putString(key, getValue());
        }

        @Override
        protected String getValue() {
            return value;
        }

        @Override
        protected Class<String> getValueClass() {
            return String.class;
        }
    }

    static class ConfigurationInteger extends PersistentConfigurationSetter<Integer> {
        public static final String DATA_TYPE = "CONFIGURATION_INTEGER";

        private Integer value;

        @Override
        protected void putValue(final SharedPreferences.Editor editor) {
            editor.putInt(key, getValue());
        }

        @Override
        protected Integer getValue() {
            return value;
        }

        @Override
        protected Class<Integer> getValueClass() {
            return Integer.class;
        }
    }
}
