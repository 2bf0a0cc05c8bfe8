/*
 * Element processor for the prefixed "hello" element that sets the element's body to a nested
 * element of the same name containing the text Hello World!.
 */
package cn.melnorio.boot.autoconfigure.template.thymeleaf.processors;

import cn.melnorio.boot.autoconfigure.template.thymeleaf.dialect.ThymeleafProcessorTemplate;

import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.model.IModel;
import org.thymeleaf.model.IModelFactory;
import org.thymeleaf.model.IProcessableElementTag;
import org.thymeleaf.processor.element.IElementTagStructureHandler;

public class HelloWorldProcessor extends ThymeleafProcessorTemplate {

    public HelloWorldProcessor() {
        super(DEFAULT_PREFIX, "hello");
    }

    @Override
    protected void doProcess(ITemplateContext context, IProcessableElementTag tag, IElementTagStructureHandler structureHandler) {
        final String elementCompleteName = tag.getElementCompleteName();
        final IModelFactory modelFactory = context.getModelFactory();
        final IModel model = modelFactory.createModel();
        // The complete name, for example wjee:hello, is used so that the inner open and close tags
        // match the outer element.
        model.add(modelFactory.createOpenElementTag(elementCompleteName));
        model.add(modelFactory.createText("Hello World!"));
        model.add(modelFactory.createCloseElementTag(elementCompleteName));
        // Passing false leaves the new body unprocessed, so Thymeleaf does not run processors over
        // the inserted tags again.
        structureHandler.setBody(model, false);
    }

}
