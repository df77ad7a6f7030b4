/*
 * Carries a named shared condition for JSON exchange: its list of conditions, an any-condition
 * flag, draft information and its usages grouped by Location. Instances come from a stored
 * SharedConditionTO via from() or from JSON via the annotated constructor. validate() checks the
 * name and the condition list.
 */
package com.fenvedex.jmwe.sharedextensions.models;

import com.fenvedex.jmwe.sharedextensions.storage.SharedConditionTO;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SharedConditionModel {
    private Integer id;
    private String name;
    private String description;
    /**
     * Boxed, but only ever set from the constructor's primitive boolean, so it is never null.
     */
    private Boolean isDraft;
    private Integer draftId;
    private List<ConditionModel> conditions;
    private boolean isAnyCondition;
    /**
     * Stored as given; the constructor makes no copy of the caller's map.
     */
    private Map<SharedExtensionUsage.Location, List<SharedExtensionUsage>> usages;

    @JsonCreator
    public SharedConditionModel(@JsonProperty("id") Integer id, @JsonProperty("name") String name,
                                @JsonProperty("description") String description, @JsonProperty("draft") boolean isDraft,
                                @JsonProperty("draftId") Integer draftId, @JsonProperty("conditions") List<ConditionModel> conditionModels,
                                @JsonProperty("anyCondition") boolean isAnyCondition,
                                @JsonProperty("usages") Map<SharedExtensionUsage.Location, List<SharedExtensionUsage>> usages) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.isDraft = isDraft;
        this.draftId = draftId;
        this.conditions = conditionModels;
        this.isAnyCondition = isAnyCondition;
        this.usages = usages;
    }

    /**
     * With skipConditions the list is empty, so a model built that way fails validate(). Otherwise
     * each stored condition is converted by ConditionModel.from in array order.
     */
    public static SharedConditionModel from(SharedConditionTO sharedConditionTO,
                                            Map<SharedExtensionUsage.Location, List<SharedExtensionUsage>> usages, boolean skipConditions) {
        return new SharedConditionModel(sharedConditionTO.getID(), sharedConditionTO.getName(),
                sharedConditionTO.getDescription(), sharedConditionTO.getIsDraft(), sharedConditionTO.getDraftId(),
                skipConditions ? Collections.emptyList() : Arrays.stream(sharedConditionTO.getConditions()).map(ConditionModel::from).collect(Collectors.toList()),
                sharedConditionTO.getIsAnyCondition(), usages);
    }

    /**
     * Throws IllegalArgumentException for a null or whitespace-only name, checked first, then for
     * a null or empty condition list; the remaining fields are not checked.
     */
    public void validate() {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Name cannot be empty");
        }
        if (conditions == null || conditions.isEmpty()) {
            throw new IllegalArgumentException("At least one condition must be configured");
        }
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Boolean isDraft() {
        return isDraft;
    }

    public Integer getDraftId() {
        return draftId;
    }

    public List<ConditionModel> getConditions() {
        return conditions;
    }

    public boolean isAnyCondition() {
        return isAnyCondition;
    }

    public Map<SharedExtensionUsage.Location, List<SharedExtensionUsage>> getUsages() {
        return usages;
    }
}
