/*
 * Active Objects entity stored in table LOGSAGGREGATE that holds, for one mandatory indexed date,
 * the failure, warning and success counts as nullable Long values.
 */
package com.fenvedex.jmwe.logging.storage;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("LOGSAGGREGATE")
public interface ExecutionLogDailyAggregate extends Entity {

    @NotNull @Indexed
    public Date getDate();

    public void setDate(Date date);

    public Long getFailure();

    public void setFailure(Long value);

    public Long getWarning();

    public void setWarning(Long value);

    public Long getSuccess();

    public void setSuccess(Long value);
}
