/*
 * Stand-in for the moshi-jsonapi library (moe.banana.jsonapi2), which no registry serves: the
 * members the virtual-key SDK calls, on Moshi.
 */
package moe.banana.jsonapi2;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Moshi adapters for {@link ObjectDocument}: the resource class is picked by the data's "type"
 * among the classes added to the builder, its attributes are read by Moshi's own class adapter.
 */
public final class ResourceAdapterFactory implements JsonAdapter.Factory {
    private final Map<String, Class<? extends Resource>> types;

    private ResourceAdapterFactory(Map<String, Class<? extends Resource>> types) {
        this.types = types;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final Map<String, Class<? extends Resource>> types = new HashMap<>();

        public Builder add(Class<? extends Resource> type) {
            types.put(type.getAnnotation(JsonApi.class).type(), type);
            return this;
        }

        public ResourceAdapterFactory build() {
            return new ResourceAdapterFactory(types);
        }
    }

    @Override
    public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi) {
        if (Types.getRawType(type) != ObjectDocument.class) {
            return null;
        }
        return new DocumentAdapter(moshi);
    }

    private final class DocumentAdapter extends JsonAdapter<ObjectDocument<ResourceIdentifier>> {
        private final Moshi moshi;
        private final JsonAdapter<Object> values;

        DocumentAdapter(Moshi moshi) {
            this.moshi = moshi;
            this.values = moshi.adapter(Object.class);
        }

        @Override
        public ObjectDocument<ResourceIdentifier> fromJson(JsonReader reader) throws IOException {
            Object value = values.fromJson(reader);
            if (!(value instanceof Map)) {
                throw new JsonDataException("Not a JSON:API document at " + reader.getPath());
            }
            Map<?, ?> json = (Map<?, ?>) value;
            ObjectDocument<ResourceIdentifier> document = new ObjectDocument<>();
            if (json.get("data") instanceof Map) {
                document.data = readResource((Map<?, ?>) json.get("data"));
            }
            if (json.get("errors") instanceof List) {
                JsonAdapter<Error> errorAdapter = moshi.adapter(Error.class);
                for (Object error : (List<?>) json.get("errors")) {
                    document.errors.add(errorAdapter.fromJsonValue(error));
                }
            }
            return document;
        }

        private ResourceIdentifier readResource(Map<?, ?> json) {
            String type = (String) json.get("type");
            Class<? extends Resource> resourceClass = types.get(type);
            if (resourceClass == null) {
                throw new JsonDataException("Unknown resource type: " + type);
            }
            // Only "type", "id" and "attributes" are taken from the resource object here; this
            // stub ignores relationships, links and meta, which the library reads into the
            // resource.
            Object attributes = json.get("attributes");
            JsonAdapter<Resource> adapter = moshi.nextAdapter(ResourceAdapterFactory.this, resourceClass, Collections.<Annotation>emptySet());
            Resource resource = adapter.fromJsonValue(attributes != null ? attributes : Collections.emptyMap());
            resource.type = type;
            resource.id = (String) json.get("id");
            return resource;
        }

        @Override
        public void toJson(JsonWriter writer, ObjectDocument<ResourceIdentifier> document) {
            // This stub only reads documents and throws on any write, unlike moshi-jsonapi, which
            // can also serialize documents to JSON.
            throw new UnsupportedOperationException("JSON:API documents are only read");
        }
    }
}
