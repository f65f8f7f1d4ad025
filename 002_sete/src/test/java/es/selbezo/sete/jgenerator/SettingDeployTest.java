/*
 * Checks how Setting gets the deploy values of an estadistica from properties.xml and turns the
 * current value into a folder name. Setting is a singleton, so these setters change state that
 * other tests see.
 */
package es.selbezo.sete.jgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * deploy_irpf de properties.xml (index_menu=[Zona].[Norte][Zona].[Sur]) y el nombre de carpeta de
 * cada valor.
 */
public class SettingDeployTest {

	@Test
	public void valoresDelDesplegable() {
		Setting setting = Setting.getInstance();
		setting.setEstadistica("otra/2012");
		assertTrue(setting.getDeploys().isEmpty());
		assertFalse(setting.isUseIndexDeploy());
		assertNull(setting.getSimpleValueDeploy());

		setting.setEstadistica("irpf/2012");
		assertEquals(Arrays.asList("[Zona].[Norte]", "[Zona].[Sur]"), setting.getDeploys());
		assertTrue(setting.isUseIndexDeploy());
		// Without setValueDeploy, the first value, Norte, is current.
		assertEquals("index_menu=[Zona].[Norte]", setting.getFullDeploy());
		assertEquals("Norte", setting.getSimpleValueDeploy());

		setting.setValueDeploy("[Provincia].[Ávila Sur]");
		// Only the last bracketed part is used: the accent is dropped and the space becomes _.
		assertEquals("Avila_Sur", setting.getSimpleValueDeploy());
		setting.setValueDeploy("[Municipio].[Castellón].[Peñíscola ]");
		// The trailing space is dropped, ñ becomes ni and í becomes i, so Peñíscola becomes
		// Peniiscola.
		assertEquals("Peniiscola", setting.getSimpleValueDeploy());
		setting.setValueDeploy("[Total]");
		// A value with a single part, [Total], gives _Total with a leading underscore.
		assertEquals("_Total", setting.getSimpleValueDeploy());
	}
}
