/*
 * Each run builds count entities in a loop whose numbers start at 1, registers every one with the
 * buffered data service taken from AbstractCommand, and moves the execution context's progress
 * after each entity. An info line then sums up the run. The prefix is read from the owning
 * ExampleTool on every pass, while count is this command's own property.
 */
package example.tool;

import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.rest.data.BufferedDataService;
import com.ralrono.rest.webtool.tool.AbstractCommand;
import com.ralrono.rest.webtool.tool.CommandProperties;
import com.ralrono.rest.webtool.tool.ExecutionContext;
import com.ralrono.rest.webtool.tool.annotation.PropertyDefinition;
import com.ralrono.tool.log.Reporter;
import com.ralrono.util.RdfUriBuilder;

/**
 * Writes example.count example:Item entities named "prefix-1", "prefix-2", ... through the
 * buffered data service, which AbstractCommand flushes when the command ends. The ids come from
 * the names, so a second run replaces the items instead of adding more.
 */
public class WriteItemsCommand extends AbstractCommand<ExampleTool> {

    /**
     * With 0 or a negative count the loop never runs, no progress is set, and the report says
     * "Wrote 0".
     */
    @PropertyDefinition(propertyName = "example.count", humanName = "Number of items", required = false,
            defaultValue = "3", description = "How many " + ExampleTool.ITEM_CLASS + " entities the command writes")
    private int count = 3;

    public WriteItemsCommand(ExampleTool tool) {
        super(tool);
    }

    @Override
    public String getName() {
        return "example_write";
    }

    @Override
    public String getDescription() {
        return "Write example.count " + ExampleTool.ITEM_CLASS + " entities named after example.prefix";
    }

    @Override
    protected void execute(CommandProperties properties, Reporter reporter, ExecutionContext executionContext) throws Exception {
        BufferedDataService items = getBufferedDataService();
        for (int i = 1; i <= count; i++) {
            // With prefix "item" and i = 2 the name is "item-2".
            String name = getTool().getPrefix() + "-" + i;
            MetaDomain item = new MetaDomain();
            item.setType(ExampleTool.ITEM_CLASS);
            // The URI depends only on the class and the name, so the same prefix and number always
            // give the same URI.
            item.setUri(new RdfUriBuilder(ExampleTool.ITEM_CLASS, name).getUri());
            item.setProperty("example:name", name);
            item.setProperty("example:count", i);
            items.registerEntity(item);
            // Integer percent: with count 3 the steps are 33, 66, 100. The last step is always 100
            // because i equals count there.
            executionContext.setProgress(100 * i / count);
        }
        // getOntologyNamespace returns "example", so the message names that store.
        reporter.reportInfo("Wrote " + count + " " + ExampleTool.ITEM_CLASS + " entities to the store " + getTool().getOntologyNamespace());
    }
}
