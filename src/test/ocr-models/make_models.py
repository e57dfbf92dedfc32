# Writes the three small cover-ocr models that OcrTextReadingTest runs OcrEngine on, in the shapes
# OcrEngine reads (run with Debian's python3-onnx: /usr/bin/python3 make_models.py).
#  detection:      x [1,3,H,W] -> probability [1,1,H,W]: darkness of the pixel (white 0, black 1)
#  classification: x [N,3,48,192] -> [N,2]: always "upright"
#  recognition:    x [N,3,48,W] -> [N,W/8,4] softmax over blank, "B", "R", " ": each 8-pixel
#                  column reads "B" where blue is strong, "R" where red is, blank where white.
import onnx
from onnx import TensorProto, helper

def save(graph, name, metadata=None):
    model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)])
    model.ir_version = 8
    for key, value in (metadata or {}).items():
        entry = model.metadata_props.add()
        entry.key, entry.value = key, value
    onnx.checker.check_model(model)
    onnx.save(model, name)

def tensor(name, dims):
    return helper.make_tensor_value_info(name, TensorProto.FLOAT, dims)

def const(name, dims, values):
    return helper.make_tensor(name, TensorProto.FLOAT, dims, values)

save(helper.make_graph([
    helper.make_node("ReduceMean", ["x"], ["mean"], axes=[1], keepdims=1),
    helper.make_node("Mul", ["mean", "half"], ["scaled"]),
    helper.make_node("Sub", ["half", "scaled"], ["probability"]),
], "det", [tensor("x", [1, 3, "h", "w"])], [tensor("probability", [1, 1, "h", "w"])],
    [const("half", [], [0.5])]), "PP-OCRv6_det_small.onnx")

save(helper.make_graph([
    helper.make_node("ReduceMean", ["x"], ["mean"], axes=[2, 3], keepdims=0),
    helper.make_node("MatMul", ["mean", "weights"], ["product"]),
    helper.make_node("Add", ["product", "bias"], ["scores"]),
], "cls", [tensor("x", ["n", 3, 48, 192])], [tensor("scores", ["n", 2])],
    [const("weights", [3, 2], [0] * 6), const("bias", [2], [1, 0])]), "ch_ppocr_mobile_v2.0_cls_mobile.onnx")

save(helper.make_graph([
    helper.make_node("AveragePool", ["x"], ["pooled"], kernel_shape=[48, 8], strides=[48, 8]),
    helper.make_node("Squeeze", ["pooled", "height"], ["columns"]),
    helper.make_node("Transpose", ["columns"], ["steps"], perm=[0, 2, 1]),
    helper.make_node("MatMul", ["steps", "weights"], ["product"]),
    helper.make_node("Add", ["product", "bias"], ["logits"]),
    helper.make_node("Softmax", ["logits"], ["probabilities"], axis=-1),
], "rec", [tensor("x", ["n", 3, 48, "w"])], [tensor("probabilities", ["n", "t", 4])],
    [helper.make_tensor("height", TensorProto.INT64, [1], [2]),
     # Rows are the blue, green and red means; columns are blank, "B", "R" and " ".
     const("weights", [3, 4], [0, 2, -2, 0, 2, 0, 0, 0, 0, -2, 2, 0]),
     const("bias", [4], [1, 0, 0, -10])]), "PP-OCRv6_rec_small.onnx", {"character": "B\nR"})
