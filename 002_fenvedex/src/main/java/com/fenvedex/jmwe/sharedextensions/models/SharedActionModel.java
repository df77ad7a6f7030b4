/*
 * Represents a shared action, an ActionModel with a list of post-functions, together with its
 * usages grouped by Location. It is built from the stored published record, from its draft record,
 * or from JSON through the annotated constructor. Validation is left entirely to ActionModel.
 */
package com.fenvedex.jmwe.sharedextensions.models;

import com.fenvedex.jmwe.actions.models.ActionModel;
import com.fenvedex.jmwe.actions.models.PostFunctionModel;
import com.fenvedex.jmwe.sharedextensions.storage.DraftSharedActionTO;
import com.fenvedex.jmwe.sharedextensions.storage.SharedActionTO;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SharedActionModel extends ActionModel {
    private Map<SharedExtensionUsage.Location, List<SharedExtensionUsage>> usages;

    @JsonCreator
    public SharedActionModel(@JsonProperty("id") String id, @JsonProperty("name") String name,
                             @JsonProperty("description") String description, @JsonProperty("postFunctions") List<PostFunctionModel> postFunctions,
                             @JsonProperty("draft") boolean isDraft, @JsonProperty("usages") Map<SharedExtensionUsage.Location, List<SharedExtensionUsage>> usages) {
        // The fifth superclass argument is fixed to false for every shared action, while the draft
        // flag comes from the caller or the JSON draft property.
        super(id, name, description, postFunctions, false, isDraft);
        this.usages = usages;
    }

    /**
     * With skipPostFunctions the list is empty instead of read from the record; the result is
     * always marked as not a draft.
     */
    public static SharedActionModel from(SharedActionTO sharedActionTO, Map<SharedExtensionUsage.Location, List<SharedExtensionUsage>> usages, boolean skipPostFunctions) {
        return new SharedActionModel(sharedActionTO.getID(), sharedActionTO.getName(), sharedActionTO.getDescription(),
                skipPostFunctions ? Collections.emptyList() : Arrays.stream(sharedActionTO.getPostFunctions()).map(PostFunctionModel::from).collect(Collectors.toList()),
                false, usages);
    }

    /**
     * Reads the draft post-functions rather than the published ones and marks the model as a
     * draft.
     */
    public static SharedActionModel from(DraftSharedActionTO sharedActionTO, Map<SharedExtensionUsage.Location, List<SharedExtensionUsage>> usages) {
        return new SharedActionModel(sharedActionTO.getID(), sharedActionTO.getName(), sharedActionTO.getDescription(),
                Arrays.stream(sharedActionTO.getDraftPostFunctions()).map(PostFunctionModel::from).collect(Collectors.toList()),
                true, usages);
    }

    @Override
    public void validate() {
        super.validate();
    }

    public Map<SharedExtensionUsage.Location, List<SharedExtensionUsage>> getUsages() {
        return usages;
    }
}
