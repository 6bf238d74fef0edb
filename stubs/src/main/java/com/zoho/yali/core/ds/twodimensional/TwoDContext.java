/* Stand-in for the host table framework's two-dimensional data source context: the row conditions of a
   table view, joined by their operators. */
package com.zoho.yali.core.ds.twodimensional;

import com.zoho.yali.core.view.DSContext;

public class TwoDContext implements DSContext {
    private String conditions = "";

    public void addOrAppendCondition(Condition<?> condition, Condition.Operator operator) {
        conditions = conditions.isEmpty() ? condition.toString() : "(" + conditions + ") " + operator + " " + condition;
    }

    @Override
    public String toString() {
        return conditions;
    }
}
