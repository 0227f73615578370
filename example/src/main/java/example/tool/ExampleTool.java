package example.tool;

import com.ralrono.rest.webtool.tool.AbstractTool;
import com.ralrono.rest.webtool.tool.MacroCommand;
import com.ralrono.rest.webtool.tool.annotation.PropertyDefinition;
import com.ralrono.rest.webtool.tool.common.StoreRemoveByMetaTypeCommand;

/**
 * The example tool: writes example:Item entities to its "example" store, removes them, or both in
 * turn. It is the start of the framework, not a feature.
 */
public class ExampleTool extends AbstractTool {

    /** The settings file of both applications (example-tool.properties). */
    static final String CONFIG_NAME = "example-tool";

    static final String ITEM_CLASS = "example:Item";

    @PropertyDefinition(propertyName = "example.prefix", humanName = "Item name prefix", required = false,
            defaultValue = "item", description = "Prefix of the names (and ids) of the items the tool writes")
    private String prefix = "item";

    @Override
    protected void defineCommands() {
        // Runs in the AbstractTool constructor: only "this" is used, no field of this class.
        addCommands(
                () -> new WriteItemsCommand(this),
                () -> new StoreRemoveByMetaTypeCommand<>(this, ITEM_CLASS),
                () -> new MacroCommand<>(this, "example_refresh", "Remove every " + ITEM_CLASS + ", then write new ones")
                        .addCommands(() -> new StoreRemoveByMetaTypeCommand<>(this, ITEM_CLASS),
                                () -> new WriteItemsCommand(this)),
                () -> new OepJournalCommand(this));
    }

    @Override
    public String getOntologyNamespace() {
        return "example";
    }

    String getPrefix() {
        return prefix;
    }
}
