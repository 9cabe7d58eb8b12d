/*
 * Holds a failure paired with a solution, plus the handler's numeric settings and flags, and
 * builds these objects from JSON. FailureHandlerJsonDeSerializer reads the top-level object with
 * its own Gson, on which SolutionJsonDeSerializer is registered. That Gson maps the nested failure
 * by reflection and hands the solution to SolutionJsonDeSerializer, which builds a Gson of its own
 * so each parameter goes through LoopParameter's deserializer. Equality and hashing cascade down
 * the same chain, so two handlers are equal only when their failures, solutions and parameter
 * lists are equal too.
 */
package com.mirivik.configurator.manima;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Objects;

/**
 *<p>
 * Represents a pair of a Manima Failure and a Manima Solution.
 * The Failure is named and categorized.
 * The Solution is named, categorized and has a set of parameters (see {@link LoopParameter})
 * The FailureHandler also has various flags.
 *</p>
 */
public class FailureHandler implements Serializable
{
    public int id;
    public Failure failure;
    public Solution solution;
    public int maxRetries;
    public int priority;
    /**
     * Filled from the JSON key "shouldCancel", not from a key with this field's name.
     */
    public boolean shouldCancelSolution;
    public boolean removeEnabled;
    public int preDelay;
    public int failureUserData;
    public int solutionUserData;
    public boolean active;

    /**
     * Package-private, so only code in this package can call it; the deserializer at the end of
     * this class is the caller shown.
     */
    FailureHandler( int id, Failure failure, Solution solution, int maxRetries, int priority,
                    boolean shouldCancelSolution, boolean removeEnabled, int preDelay, int failureUserData,
                    int solutionUserData, boolean active )
    {
        this.id = id;
        this.failure = failure;
        this.solution = solution;
        this.maxRetries = maxRetries;
        this.priority = priority;
        this.shouldCancelSolution = shouldCancelSolution;
        this.removeEnabled = removeEnabled;
        this.preDelay = preDelay;
        this.failureUserData = failureUserData;
        this.solutionUserData = solutionUserData;
        this.active = active;
    }

    /**
     * <p>
     *     A failure consists of an id, a name and a category.
     *     If for example one categorizes failures into "Timeout", "Calibration" etc. then
     *     this information goes into the category.
     * </p>
     */
    public static class Failure implements Serializable
    {
        public int id;
        public String name;
        public String category;

        public Failure(int id, String name, String category) {
            this.id = id;
            this.name = name;
            this.category = category;
        }

        @Override
        public boolean equals( Object o )
        {
            if ( this == o ) return true;
            // Comparing getClass instead of using instanceof means a subclass instance never
            // equals a Failure, which keeps equals symmetric.
            if ( o == null || getClass() != o.getClass() ) return false;
            Failure failure = (Failure) o;
            return id == failure.id && Objects.equals( name, failure.name ) &&
                    Objects.equals( category, failure.category );
        }

        @Override
        public int hashCode()
        {
            // Hashes exactly the three fields equals compares, so equal failures always get equal
            // hash codes.
            return Objects.hash( id, name, category );
        }
    }

    /**
     * <p>
     *     A solution consists of an id, a name, a category, a set of input parameters, and booleans.
     *     The boolean 'canRetry' indicates if a solution can be used again to resolve the same failure.
     *     The boolean 'selfRecoverable' marks a solution whose failure can be recovered by itself.
     * </p>
     *
     * <p>
     *     A solution also can carry input parameters in the form of a list of {@link LoopParameter} objects.
     * </p>
     */
    public static class Solution implements Serializable
    {
        public int id;
        public String name;
        public String category;
        public boolean canRetry;
        public boolean selfRecoverable;
        /**
         * May be null when built through the constructor, since Objects.equals and Objects.hash
         * accept null; the deserializer always supplies a list, possibly empty.
         */
        public ArrayList<LoopParameter> parameters;

        public Solution(int id, String name, String category, boolean canRetry, boolean selfRecoverable,
                        ArrayList<LoopParameter> parameters) {
            this.id = id;
            this.name = name;
            this.category = category;
            this.canRetry = canRetry;
            this.selfRecoverable = selfRecoverable;
            this.parameters = parameters;
        }

        @Override
        public boolean equals( Object o )
        {
            if ( this == o ) return true;
            if ( o == null || getClass() != o.getClass() ) return false;
            Solution solution = (Solution) o;
            // The parameters are compared with ArrayList.equals, which needs the same size and
            // pairwise equal elements in the same order, so two solutions whose parameters are
            // reordered are unequal.
            return id == solution.id && canRetry == solution.canRetry &&
                    selfRecoverable == solution.selfRecoverable && Objects.equals( name, solution.name ) &&
                    Objects.equals( category, solution.category ) &&
                    Objects.equals( parameters, solution.parameters );
        }

        @Override
        public int hashCode()
        {
            return Objects.hash( id, name, category, canRetry, selfRecoverable, parameters );
        }
    }

    @Override
    public boolean equals( Object o )
    {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;
        FailureHandler that = (FailureHandler) o;
        // Failure and solution go through their own equals, so nested field differences make the
        // handlers unequal.
        return id == that.id && maxRetries == that.maxRetries && priority == that.priority &&
                shouldCancelSolution == that.shouldCancelSolution && removeEnabled == that.removeEnabled &&
                preDelay == that.preDelay &&
                failureUserData == that.failureUserData && solutionUserData == that.solutionUserData &&
                active == that.active && Objects.equals( failure, that.failure ) &&
                Objects.equals( solution, that.solution );
    }

    @Override
    public int hashCode()
    {
        // Every field here is public and mutable, so changing one while the handler sits in a
        // hash-based collection leaves it filed under its old hash.
        return Objects.hash( id, failure, solution, maxRetries, priority, shouldCancelSolution,
                             removeEnabled, preDelay, failureUserData, solutionUserData, active );
    }

    /**
     * Builds a Solution by hand rather than by reflection, so that each parameter element is read
     * by LoopParameter's own deserializer.
     */
    static class SolutionJsonDeSerializer implements JsonDeserializer<Solution>
    {
        @Override
        public Solution deserialize( JsonElement json, Type typeOfT, JsonDeserializationContext context )
                throws JsonParseException
        {
            JsonObject jsonObject = json.getAsJsonObject();
            Solution solution = null;

            // A new Gson is created on every call and the given context is ignored, so adapters
            // registered on the caller's Gson do not apply to the parameters.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter( LoopParameter.class, new LoopParameter.LoopParameterJsonDeSerializer() )
                    .create();

            // getAsJsonArray returns null when the key is absent, and the loop then throws
            // NullPointerException; a value that is not an array throws ClassCastException.
            JsonArray jsonArray = jsonObject.getAsJsonArray("parameters");
            ArrayList<LoopParameter> array = new ArrayList<>();
            for( JsonElement elem : jsonArray )
            {
                // Order is kept: a JSON array of two parameter objects gives a two-element list in
                // the same order.
                array.add( gson.fromJson( elem, LoopParameter.class  ) );
            }

            // canRetry and selfRecoverable are not read from the JSON and default to false
            return new Solution(
                    jsonObject.get("id").getAsInt(),
                    jsonObject.get("name").getAsString(),
                    jsonObject.get("category").getAsString(),
                    false,
                    false,
                    array
            );

        }
    }

    static class FailureHandlerJsonDeSerializer implements JsonDeserializer<FailureHandler>
    {

        @Override
        public FailureHandler deserialize( JsonElement json, Type typeOfT, JsonDeserializationContext context )
                throws JsonParseException
        {
            // Throws IllegalStateException if the element is not a JSON object.
            JsonObject jsonObject = json.getAsJsonObject();
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter( Solution.class, new SolutionJsonDeSerializer() )
                    .create();
            // Declared before the try so the values assigned inside it are still in scope for the
            // constructor call.
            Failure failure = null;
            Solution solution = null;
            try
            {
                // Failure has no registered adapter, so Gson fills it by reflection, matching the
                // keys id, name and category to its fields. When the failure or solution key is
                // absent, fromJson receives null and returns null instead of throwing.
                failure = gson.fromJson(jsonObject.get("failure"), Failure.class);
                solution = gson.fromJson(jsonObject.get("solution"), Solution.class );
            }
            catch ( JsonSyntaxException e )
            {
                // Only syntax errors are logged here. The same exception is rethrown, so callers
                // still see it; other JsonParseException subtypes pass through without this
                // message.
                System.out.println("error on json conversion (failure or solution)!");
                throw e;
            }
            // Every scalar key is required: a missing key makes get return null, and the getAs
            // call then throws NullPointerException. For example, an object with "priority": 3 but
            // no "preDelay" fails at the preDelay lookup.
            return new FailureHandler(
                    jsonObject.get("id").getAsInt(),
                    failure,
                    solution,
                    jsonObject.get("maxRetries").getAsInt(),
                    jsonObject.get("priority").getAsInt(),
                    jsonObject.get("shouldCancel").getAsBoolean(),
                    jsonObject.get("removeEnabled").getAsBoolean(),
                    jsonObject.get("preDelay").getAsInt(),
                    jsonObject.get("failureUserData").getAsInt(),
                    jsonObject.get("solutionUserData").getAsInt(),
                    jsonObject.get("active").getAsBoolean()
            );
        }
    }
}
