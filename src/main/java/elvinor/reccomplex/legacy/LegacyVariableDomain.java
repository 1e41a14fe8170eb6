package elvinor.reccomplex.legacy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.RandomSource;

/**
 * The variables a structure declares in structure.json under variableDomain.variables, each
 * with the chance of being true when nothing requires a value.
 */
public final class LegacyVariableDomain
{
    private final Map<String, Double> chances;

    private LegacyVariableDomain(Map<String, Double> chances)
    {
        this.chances = chances;
    }

    /**
     * An entry is a variable name, or an object with an "id" and an optional "chance" (0.5 when
     * absent, as for plain names). Malformed JSON or entries give an empty domain; this never
     * throws.
     */
    public static LegacyVariableDomain parse(String structureJson)
    {
        Map<String, Double> chances = new LinkedHashMap<>();
        try
        {
            JsonObject domain = JsonParser.parseString(structureJson).getAsJsonObject().getAsJsonObject("variableDomain");
            for (JsonElement element : domain.getAsJsonArray("variables"))
            {
                if (element.isJsonPrimitive())
                    chances.put(element.getAsString(), 0.5D);
                else if (element.isJsonObject() && element.getAsJsonObject().has("id"))
                {
                    JsonObject variable = element.getAsJsonObject();
                    chances.put(variable.get("id").getAsString(), variable.has("chance") ? variable.get("chance").getAsDouble() : 0.5D);
                }
            }
        }
        catch (RuntimeException e)
        {
            chances.clear();
        }
        return new LegacyVariableDomain(chances);
    }

    /**
     * Every required-true variable is set and no required-false one. The other declared variables
     * are drawn in declaration order, one random double each.
     */
    public Set<String> choose(Set<String> requiredTrue, Set<String> requiredFalse, RandomSource random)
    {
        Set<String> chosen = new LinkedHashSet<>(requiredTrue);
        chosen.removeAll(requiredFalse);
        for (Map.Entry<String, Double> variable : chances.entrySet())
        {
            if (!requiredTrue.contains(variable.getKey()) && !requiredFalse.contains(variable.getKey())
                    && random.m_188500_() < variable.getValue())
                chosen.add(variable.getKey());
        }
        return chosen;
    }
}
