/* Stand-in for the host platform's form metadata service: reads the project's forms.json. A form may name a "base" form whose entries it takes where it has none of its own. */
package kd.bos.metadata;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class FormMetadata {

    private static final JsonObject FORMS = JsonParser.parseReader(new InputStreamReader(
            FormMetadata.class.getResourceAsStream("/forms.json"), StandardCharsets.UTF_8)).getAsJsonObject();

    private final JsonObject form;

    private FormMetadata(JsonObject form) {
        this.form = form;
    }

    public static FormMetadata of(String formId) {
        JsonObject form = FORMS.has(formId) ? FORMS.getAsJsonObject(formId).deepCopy() : new JsonObject();
        if (form.has("base")) {
            for (Map.Entry<String, JsonElement> entry : FORMS.getAsJsonObject(form.get("base").getAsString()).entrySet()) {
                if (!form.has(entry.getKey())) {
                    form.add(entry.getKey(), entry.getValue());
                } else if (entry.getValue().isJsonObject()) {
                    entry.getValue().getAsJsonObject().entrySet().forEach(inner -> {
                        if (!form.getAsJsonObject(entry.getKey()).has(inner.getKey())) {
                            form.getAsJsonObject(entry.getKey()).add(inner.getKey(), inner.getValue());
                        }
                    });
                }
            }
        }
        return new FormMetadata(form);
    }

    public FormMetadata sub(String key) {
        return new FormMetadata(form.has(key) ? form.getAsJsonObject(key) : new JsonObject());
    }

    public String get(String key) {
        return form.has(key) ? form.get(key).getAsString() : null;
    }

    public List<String> list(String key) {
        List<String> values = new ArrayList<>();
        if (form.has(key)) {
            form.getAsJsonArray(key).forEach(value -> values.add(value.getAsString()));
        }
        return values;
    }

    public Map<String, String> map(String key) {
        Map<String, String> values = new LinkedHashMap<>();
        if (form.has(key)) {
            form.getAsJsonObject(key).entrySet().forEach(entry -> values.put(entry.getKey(), entry.getValue().getAsString()));
        }
        return values;
    }
}
