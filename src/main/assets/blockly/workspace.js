// Shared by the Blockly pages: loads Blockly with the messages of the page's language, injects the
// workspace with a toolbox of Blockly's standard blocks under the page's category names, and
// defines the functions that the app calls through javascript: URLs. The page answers through the
// object that the app adds as myObj.
var workspace = null;

function startWorkspace(language, names) {
  var style = document.createElement('style');
  style.textContent = 'html, body, #blocklyDiv { height: 100%; margin: 0; }';
  document.head.appendChild(style);
  var div = document.createElement('div');
  div.id = 'blocklyDiv';
  document.body.appendChild(div);
  var scripts = ['blockly_compressed.js', 'blocks_compressed.js', 'python_compressed.js', 'msg/' + language + '.js'];
  scripts.forEach(function (src, i) {
    var script = document.createElement('script');
    script.src = src;
    script.async = false;
    if (i === scripts.length - 1) {
      script.onload = function () { inject(names); };
    }
    document.head.appendChild(script);
  });
}

function inject(names) {
  function category(name, colour, types) {
    return {
      kind: 'category', name: name, colour: colour,
      contents: types.map(function (type) { return {kind: 'block', type: type}; })
    };
  }
  workspace = Blockly.inject('blocklyDiv', {
    media: 'media/',
    // The sounds load with fetch, which a page opened from a file may not use.
    sounds: false,
    trashcan: true,
    toolbox: {
      kind: 'categoryToolbox',
      contents: [
        category(names[0], '210', ['controls_if', 'logic_compare', 'logic_operation', 'logic_negate', 'logic_boolean']),
        category(names[1], '120', ['controls_repeat_ext', 'controls_whileUntil', 'controls_for', 'controls_flow_statements']),
        category(names[2], '230', ['math_number', 'math_arithmetic', 'math_single', 'math_random_int']),
        category(names[3], '160', ['text', 'text_join', 'text_length', 'text_print']),
        {kind: 'category', name: names[4], colour: '330', custom: 'VARIABLE'}
      ]
    }
  });
}

function clearWorkspace(arg) {
  workspace.clear();
}

function test_fun(arg) {
  myObj.fun1FromAndroid(Blockly.Xml.domToText(Blockly.Xml.workspaceToDom(workspace)));
}

function genePythonCode(arg) {
  myObj.receiveCode(python.pythonGenerator.workspaceToCode(workspace));
}

function showInfoFromJava(xml) {
  Blockly.Xml.clearWorkspaceAndLoadFromXml(Blockly.utils.xml.textToDom(xml), workspace);
}
