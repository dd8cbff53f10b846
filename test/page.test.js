// The Blockly pages in headless Chromium, from the assets that the Maven build packs
// (target/assets), with a stand-in myObj that records what a page hands to the app.
const test = require('node:test');
const assert = require('node:assert');
const path = require('node:path');
const fs = require('node:fs');
const { chromium } = require('playwright-core');

const assets = path.join(__dirname, '..', 'target', 'assets');
const pages = ['CN', 'US', 'IT', 'JP', 'FR', 'DE', 'KR', 'ES', 'PT', 'CNF'];
let browser;

test.before(async () => {
  browser = await chromium.launch({
    executablePath: '/usr/bin/chromium',
    args: ['--no-sandbox', '--disable-gpu', '--disable-background-networking',
      '--disable-component-update', '--disable-sync', '--no-first-run'],
  });
});
test.after(() => browser.close());

async function open(name) {
  const page = await browser.newPage();
  const errors = [];
  page.on('pageerror', (e) => errors.push(e.message));
  await page.addInitScript(() => {
    window.handed = [];
    window.myObj = {
      fun1FromAndroid: (xml) => window.handed.push(['xml', xml]),
      receiveCode: (code) => window.handed.push(['code', code]),
    };
  });
  await page.goto('file://' + path.join(assets, 'blockly', name + '.html'));
  await page.waitForFunction(() => window.workspace !== null);
  return { page, errors };
}

test('each page opens with its language toolbox', async () => {
  for (const name of pages) {
    const { page, errors } = await open(name);
    const categories = await page.evaluate(() =>
      workspace.getToolbox().getToolboxItems().map((item) => item.getName()));
    const ifText = await page.evaluate(() => Blockly.Msg.CONTROLS_IF_MSG_IF);
    assert.deepStrictEqual(errors, [], name);
    assert.strictEqual(categories.length, 5, name);
    if (name === 'FR') {
      assert.deepStrictEqual([categories[0], ifText], ['Logique', 'si']);
    }
    await page.close();
  }
});

test('a demo workspace loads, runs as Python, saves and clears', async () => {
  const { page } = await open('US');
  const demo = fs.readFileSync(path.join(assets, 'demo', 'double.xml'), 'utf8').trim();
  await page.evaluate((xml) => showInfoFromJava(xml), demo);
  assert.strictEqual(await page.evaluate(() => workspace.getAllBlocks(false).length), 6);

  await page.evaluate(() => genePythonCode(''));
  await page.evaluate(() => test_fun('nima'));
  const [[codeKind, code], [xmlKind, xml]] = await page.evaluate(() => window.handed);
  assert.strictEqual(codeKind, 'code');
  assert.strictEqual(code, 'n = None\n\n\nn = 5\nprint(n * 2)\n');
  assert.strictEqual(xmlKind, 'xml');
  assert.ok(!xml.includes('\n') && xml.includes('type="variables_set"'), xml);

  await page.evaluate(() => clearWorkspace(''));
  assert.strictEqual(await page.evaluate(() => workspace.getAllBlocks(false).length), 0);
  await page.evaluate((saved) => showInfoFromJava(saved), xml);
  const types = await page.evaluate(() => workspace.getAllBlocks(true).map((b) => b.type));
  assert.deepStrictEqual(types, ['variables_set', 'math_number', 'text_print', 'math_arithmetic',
    'variables_get', 'math_number']);
});
