/*
 * Thymeleaf element processor matched under prefix "wjee" and name "hello" by its superclass. It
 * replaces the element's body with a nested element of the same complete name that holds the text
 * "Hello World!".
 */
package cn.melnorio.boot.template.thymeleaf.tags;

import cn.melnorio.boot.template.thymeleaf.dialect.ThymeleafProcessorTemplate;

import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.model.IModel;
import org.thymeleaf.model.IModelFactory;
import org.thymeleaf.model.IProcessableElementTag;
import org.thymeleaf.processor.element.IElementTagStructureHandler;

/**
 * HelloWorldTag
 *
 */
public class HelloWorldProcessor extends ThymeleafProcessorTemplate {

    public HelloWorldProcessor() {
        super("wjee", "hello");
    }

    @Override
    protected void doProcess(final ITemplateContext context, final IProcessableElementTag tag, final IElementTagStructureHandler structureHandler) {
        final String elementCompleteName = tag.getElementCompleteName();
        final IModelFactory modelFactory = context.getModelFactory();
        final IModel model = modelFactory.createModel();
        model.add(modelFactory.createOpenElementTag(elementCompleteName));
        model.add(modelFactory.createText("Hello World!"));
        model.add(modelFactory.createCloseElementTag(elementCompleteName));
        // Passing false marks the new body as not processable, so the nested element with the same
        // name is not matched by this processor again.
        structureHandler.setBody(model, false);
    }

}
